/*
 * Runs the main town screen of a publishing simulation, together with its yearly award ceremony.
 * Each frame the scene loop calls execute(), which calls tick() one or more times; tick() advances
 * game time through advanceTime(), the units, buildings, magazines, research and the exploration
 * run in tickEvents(), and on its first pass reads keys through handleInput(). render() draws
 * through render2(): the map into a shared off-screen image, then the bottom list (drawList), the
 * sliding side panel and, while mode2 is 5, the ceremony screen (drawHeader). mode2 is changed
 * only by setState(), and update() resets the per-visit state before execute() runs. The ceremony
 * is a script queue: initState() builds awardResults, advanceMessage() fills entries, and
 * updateTick() plays them.
 */
package app.screen;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import app.Game;
import app.MathUtils;
import app.game.Badge;
import app.game.CityFacility;
import app.game.CityQuest;
import app.game.CityUpgrade;
import app.game.CityZone;
import app.game.Entity;
import app.game.Expedition;
import app.game.Facility;
import app.game.Facility2;
import app.game.Item;
import app.game.Mission;
import app.game.Notice;
import app.game.Plot;
import app.game.Quest;
import app.game.Rank;
import app.game.Research;
import app.game.Stage;
import app.game.Student;
import app.region.LayoutSolver;
import app.region.PieceCache;
import app.viewer.InputHandler;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;
import map.Building;
import map.Building2;
import map.BuildingRecord;
import map.Magazine;
import map.Soldier;
import map.Tile;
import map.TileMap;
import map.Town;
import net.pelratra.android.magazine_enL.Main;
import ralrarex.android.anim.Tween;
import ralrarex.android.data.PaletteFactory;
import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.gesture.RegionStyle;
import ralrarex.android.math.Vector3;
import ralrarex.android.math.trig.Trig;
import ralrarex.android.scene.Task;
import ralrarex.android.ui.Animation;
import ralrarex.android.ui.DrawBatch;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Part;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.DebugLog;
import ralrarex.android.util.Message;
import ralrarex.android.util.ObjectList;
import ralrarex.android.util.TextTable;
import ralrarex.urls.UrlConfig;

/**
 * Implements Runnable so that setState() can start run() on loaderThread while mode2 is 5.
 */
public final class AwardScreen extends BaseScene implements Runnable {
    /**
     * Soft-key label pairs, one per mode2 value 0 to 6, read by playSlotSound(). Element 0 and
     * element 1 are indices into Game.labels for the two keys. States 5 and 6 show label 0 on both
     * keys.
     */
    private static final int[][] slotRects = {{7, 8}, {7, 3}, {0, 3}, {37, 3}, {37, 3}, {0, 0}, {0, 0}};
    /**
     * Left edge of the map view in screen pixels. render() derives screenWidth from it and the
     * loader width every frame.
     */
    public static int cameraX = 0;
    /**
     * Height of the top status strip. The map view, the side panel and the map overlay clips all
     * start below it.
     */
    public static int hudHeight = 24;
    public static int screenWidth = 240;
    /**
     * Starting value only. render() recomputes it each frame as the loader height minus hudHeight.
     */
    public static int viewHeight = 240 - AwardScreen.hudHeight - 44;
    /**
     * Colour constants read by drawMenuLayers() into locals.
     */
    public static final int GREEN = Graphics.rgb(89, 182, 50);
    public static final int MAGENTA = Graphics.rgb(255, 0, 255);
    /**
     * Grid cursor as column (0 to 9) and row (0 to 3) over town.slots, where slot index = row * 10
     * + column. readSetting() and applySetting() with id 786432 pack it into a short, column
     * first.
     */
    public static int[] selectedCell = new int[2];
    /**
     * Per-part scratch in drawWorld(). It is filled with -1 for each part, then receives the
     * sprite id returned for each drawing layer the part lands on.
     */
    private static int[] layerIds = new int[4];
    private static int[] tileCoordsB = new int[4];
    private static int[] tileCoordsC = new int[5];
    /**
     * Scratch index array for drawPanelContents(). It only ever grows, so later calls with fewer
     * records reuse the larger array.
     */
    private static int[] sortOrder = new int[0];
    /**
     * Work buffer for getChoices(). Its ten entries exceed the six ids the list can hold.
     */
    private static int[] menuChoiceBuffer = new int[10];
	// one reusable result array per menu length
    private static int[][] menuChoiceCache = new int[10][];
	// reused buffer for computeStreaks()
    private static int[] emptyRow = new int[0];
    /**
     * During the ceremony, the total length of the queued script as summed by advanceMessage().
     * updateTick() compares cursorY against it to time the alarm and the presenter's exit.
     */
    public int cursorX;
    /**
     * During the ceremony, the number of ticks since advanceMessage() last reset it. updateTick()
     * counts it up.
     */
    public int cursorY;
    /**
     * Scroll position of the bottom list in hundredths of a row. tick() eases it toward
     * record.ints[26] * 100, so a change of row slides instead of jumping.
     */
    public int budget;
    public int gold;
    /**
     * Vertical scale of the budget bar graph, set by updateAverage(). A ranking this far from
     * avgValue draws 12 pixels away from the centre line.
     */
    public int dropCount;
    /**
     * record.longs[0] as of the last drawSelectionHud(). initLayout() sets it to -1.
     */
    public long lastTickTime;
    public int bonusCount;
    /**
     * Integer average of the last 25 entries of town.rankings, set by updateAverage(). It is the
     * centre line of the side panel's graph.
     */
    public int avgValue;
    /**
     * Counter bumped once per execute() frame. It drives the blinking grid cursor, the arrow
     * nudge, the gauge sweep and item animations in the ceremony.
     */
    public int frame;
    /**
     * Bounce phase of the money counter: 0 means still, 1 to 9 means bouncing. tick() advances it
     * and render2() turns it into an offset.
     */
    public int moneyBounce;
    public boolean testMode;
    public boolean enabled;
    public boolean autoPlay;
    /**
     * Incremented once per ceremony tick by updateTick() and reset by initState().
     */
    public int mode;
    public boolean isTraining;
    public boolean blinking;
    public String titleText;
    public String subtitleText;
    public boolean healed;
    /**
     * Ticks of roulette shown since the alarm in ceremony step 1. When it reaches 90, updateTick()
     * moves to step 2.
     */
    public int pendingCount;
    /**
     * Set once the roulette alarm has played for the current award. advanceMessage() clears it for
     * each new award.
     */
    public boolean alarmPlayed;
    /**
     * Input source taken in update(). drawList() asks it whether region 25 is pressed, to draw the
     * pressed frame.
     */
    public InputHandler input;
	public int flashTimer;
    private int fadeFrame;

	public int cachedSlot;
	public boolean alertShown;
    // Floating number popup: value, elapsed frames.
	
	private int[] pendingCost;
    private int scrollWait;
    private int closeDelay;
    private int padStep;
    private int waitTime;
    private int hoveredSlot;
    private int labelTimer;
    /**
     * Frame count of the intro fade, 0 to 40. execute() holds ticks back until it reaches 40, and
     * render() maps it to a black overlay.
     */
    public int focusIndex;
    /**
     * Ticks the current ceremony line stays up once it is fully revealed. -1 keeps the line until
     * another replaces it.
     */
    public int countdown;
    public boolean introPlaying;
    public boolean isPaired;
    protected long lastFrameTime;
    protected long elapsedTime;
    public boolean initialized;
    public int difficulty;
    private int highlightTimer;
	private int animState; // -1: none, 1: fade in, 2: fade out
    /**
     * Notices not yet awarded in this ceremony, filled by initState(). The roulette draws random
     * titles from it, and advanceMessage() step 2 removes the winner.
     */
    private Vector actionQueue;
    private int spawnStage;
    private boolean rankConfirmed;
    private int[][] slotStats;
    /**
     * Drifting map sprites used when record.ints[23] is 2. Each int[6] holds {variant, y, height,
     * position, direction, age}. tick() moves and culls them, and drawWorld() places them.
     */
    private Vector effects;
    /**
     * Three rows of 13 counters, each 0 to 49, that drawHeader() uses to bob the audience sprites.
     * initState() seeds them randomly so the sprites move out of step.
     */
    private int[][] gridCells;
    private int[][] rosterTable;
    private int cursorRow;
    private int cursorCol;
    private int hoverIndex;
    /**
     * Text box for the ceremony speech line, 204 by 27, built by initState(). advanceMessage()
     * copies its speed and size to time queued lines.
     */
    private TextBox labelView;
    /**
     * Text of the speech line on screen. While it is non-null, updateTick() stops taking entries
     * off the queue.
     */
    private String hint;
    /**
     * Ceremony script queue. Each element is an Object[] whose first item is an int[] command: {0,
     * step} moves to that step, {1, speaker, hold} shows the String held in the second item, {2,
     * ticks} waits, and {3} settles the results.
     */
    private Vector entries;
    /**
     * Thread running run() while mode2 is 5, or null when none is running. run() clears it when it
     * ends.
     */
    private Thread loaderThread;
    /**
     * Magazines eligible for this ceremony, taken from collectVisibleItems(). A winner is removed
     * so the roulette stops showing it.
     */
    private Vector candidateList;
    /**
     * Magazine whose sales just ended. render2() shows its result notice in mode2 0 until tick()
     * clears it after 160 ticks.
     */
    private Magazine activeList;
    /**
     * Ticks since the last setState(). It times the mode2 6 sequence in tick() and its overlay in
     * render().
     */
    private int actionTimer;
    private int waitCount;
    /**
     * Step of the current black fade, 0 to 20, counted by execute().
     */
    private int animStep;
    public int row;
    public int col;
    /**
     * Step of the season icon slide, 0 to 15. Integer.MAX_VALUE means no slide is running, so
     * drawSelectionHud() draws the icon still.
     */
    public int seasonAnimFrame;
    public int round;
    public int levelReq;
    public int equipIndex;
    public int superMode;
    public int crowd;
    public int hintCount;
    // slide-in step of the side panel, 0 to 3
    public int cursorFrame;
    public int lastScrollPos;
    public int retrieveType;
    public int deleteDay;
    public int[] menuRect = new int[4];
    /**
     * Map view rectangle {x, y, width, height}. It is refilled before drawWorld() and
     * gameData.drawSprites() read it.
     */
    public int[] viewRect = new int[4];
    /**
     * Scratch list of zones under work (state 2), filled by render2() for the side panel. Unused
     * entries hold -1.
     */
    public int[] zoneIndices = new int[10];
    /**
     * Scratch list of shops moving in or out (status not 0), filled by render2(). Unused entries
     * hold -1.
     */
    public int[] shopIndices = new int[10];
    // Value hints collected while drawing the field: x, y, value.
    public int[][] hints = new int[0][];
    /**
     * Map point set by update() to 120 pixels right of and below the scroll origin.
     */
    public int[] touchPoint = new int[2];
    /**
     * Presenter animation in the ceremony: [0] phase (-1 hidden, 0 sliding in, 1 holding, 2
     * sliding out), [1] x, [2] y offset, [3] ticks in the phase, [4] exit direction (+1 right, -1
     * left).
     */
    private int[] animState2 = new int[5];
    final int marginTop;
    final int lineHeight;
    final int rowSpacing;
    final int iconPadding;
    final int textIndent;
    final int gapSmall;
    final int buttonHeight;
    final int buttonWidth;
    final int tabWidth;
    final int tabHeight;
    final int listWidth;
    final int listHeight;
    final int[][] effectTable;
    /**
     * Two clip rectangles {x, y, width, height} returned by drawMenuLayers(). drawWorld() tests
     * parts against them with overlapMask(), and render2() draws layers 1 and 2 inside them.
     */
    private int[][] slotBounds;
    private int[] difficulties;
    private int[] cachedDeplist;
    protected Vector3 origin;
    protected Vector3 target;
    protected ObjectList objectList;
    /**
     * Scratch pair for the season slide: the current season, then the one before it.
     */
    private int[] prevAligns;
    // marks how far the last frame got while drawing
	public int phase;
	/**
	 * Screen state chosen by setState(): 0 map with list, 1 side panel open, 2 and 4 grid
	 * selection, 3 placing panel, 5 award ceremony, 6 timed fade sequence.
	 */
	public int mode2;
	/**
	 * Horizontal map scroll. update() places the view half a screen left of the map origin.
	 */
	public int scrollX;
	/**
	 * Vertical map scroll. render() resets it to screenWidth / 4 + 28 every frame.
	 */
	public int scrollY;
	/**
	 * Side panel page: 0 for the budget summary, 1 for shops and the slot grid. Touch region
	 * 983040 and the up and down keys toggle it.
	 */
	public int tab;
	/**
	 * Title line of the award being shown. The roulette changes it, and advanceMessage() step 2
	 * sets the winner.
	 */
	public String title2;
	/**
	 * Set when the script's final command has settled the results. The next tick() hands out
	 * prizes and crowd reactions, then clears it.
	 */
	public boolean ceremonyOver;

	/**
	 * Menu created once and reused whenever command 8 is issued in execute().
	 */
	private MenuScreen animator;
	/**
	 * Ticks left before the money counter starts its bounce. setPhase(), markPhaseReady() and
	 * tickEvents() set it.
	 */
	private int countdown2;
	public int healthPoints;
	public int bonusCount2;
	public int cachedCount2;
	public int cachedCount0;
	public int cachedCount1;
	/**
	 * scrollY as of the last layer draw. Together with lastScrollPos, it lets drawMenuLayers()
	 * skip frames in which nothing scrolled.
	 */
	private int lastScrollTarget;
	/**
	 * mode2 to switch to when the fade started by startAnimation() reaches black.
	 */
	private int nextState;
	/**
	 * Consecutive ticks with record.longs[0] below 500. advanceTime() uses it to time hint
	 * messages.
	 */
	public int idleTicks;

	public int cursorStartX;
	public int cursorEndX;
	public int cursorStartY;
	public int cursorEndY;

	/**
	 * Makes the next execute() run a single tick. execute() clears it.
	 */
	public boolean isPaused;
	/**
	 * Makes execute() call gameData.refreshView(true) after its ticks, then clears it.
	 */
	public boolean refreshRequested;
	/**
	 * Progress marker reported by toString(): 1 in execute(), 2 and then 0 during render(), and -1
	 * when either finishes.
	 */
	private int mapHeight;

	private int cachedIndex;
	public int deadline;
    /**
     * Counts drawHeader() frames during ceremony step 2 to time the trophy flash.
     */
    public int blinkTick;
	/**
	 * Row of awardResults being presented. It is -1 before the first award.
	 */
	private int awardIndex;
	/**
	 * One row per award: [0] is the category stored by buildSlotLayout() and used as the index
	 * into gameData.missions; [1] is -99 for a cancelled award, a notice index below 1000, or 1000
	 * plus a magazine index.
	 */
	private int[][] awardResults;
	/**
	 * Ceremony step: 0 opening, 1 announcing an award, 2 naming the winner, 3 closing.
	 */
	private int phase2;
	/**
	 * Second line under the award title, either the company name or the notice body. The roulette
	 * also compares against it so that the same notice is not shown twice in a row.
	 */
	public String nextKey;
	/**
	 * Falling confetti pieces {x, y, frame, phase} shown for magazine winners, or null when there
	 * are none.
	 */
	private Vector markers;
	public int unitCount;
	final int cellWidth;
	public boolean closing;
	public boolean redrawRequested;
	public boolean softKeysLocked;
	private MenuScreen pendingMenu;
	/**
	 * Cleared by setMode(7).
	 */
	private int[] cachedTiles;
	public boolean altSoftKeys;
	public int slotWidth;
	public int slotHeight;
	public int slotAreaHeight;
	public int subMode;
	public int barHeight;
	public int xOffset = 0;
	final int screenId;
	public boolean needsRefresh;
   public int waitTimer;
   public int fadeTimer;
   public int fadeLevel;
   public int targetX;
   public int targetY;
   public int requestId;
   public boolean paused;
   public boolean dirty;
   public boolean finished;
   private int subState;
   public int frameCounter;
   public int selection;
   public int selectionCount;
   public int pageIndex;
   public int pageCount;
   public int menuIndex;
   public int menuCount;
   public int[] params = new int[10];
   final int baseWidth;
   final int baseHeight;
    private int titleTimer;
    public int level;
    public int tickerBounce;
    /**
     * Set by render2() when the placing panel is shown while slot 0 is empty.
     */
    public boolean noShopsYet;
    private boolean needsRedraw;
    private Vector pendingList;
    public int touchX;
    public int touchY;
    public int startX;
    public int startY;

    public AwardScreen() {
        // Passes 2 to BaseScene, the same value stored in screenId.
        super(2);
        marginTop = 3;
        lineHeight = 15;
        rowSpacing = 27;
        iconPadding = 4;
        textIndent = 10;
        gapSmall = 4;
        buttonHeight = 18;
        buttonWidth = 22;
        tabWidth = 20;
        tabHeight = 17;
        listWidth = 22;
        listHeight = 19;
        baseWidth = 240;
        baseHeight = 240;
        screenId = 2;
        cellWidth = 22;
        // Eight rows of five numbers each, held by the screen.
        effectTable = new int[][]{{0, 0, 30, 60, 160}, {4, 0, 30, 60, 160}, {5, 0, 30, 60, 128}, {6, 0, 0, 0, 0},
                {19, 0, 0, 0, 0}, {20, 60, 30, 0, 128}, {21, 0, 30, 60, 160}, {24, 0, 30, 60, 160}};
        pendingCost = new int[2];
        int[] dimensions = {2, 4};
        // Builds an int[2][4] through reflection, so slotBounds starts as two zeroed rectangles.
        slotBounds = (int[][]) Array.newInstance(int.class, dimensions);
        difficulties = new int[3];
        cachedDeplist = new int[3];
        origin = new Vector3();
        target = new Vector3();
        objectList = new ObjectList();
        prevAligns = new int[2];
        // Shared game model, screen manager and scene loop. The rest of the class reaches the
        // model and the loop through these fields.
        gameData = Game.getInstance();
        uiManager = ScreenManager.getInstance();
        loop = GameLoop.acquireLock();
    }

    // Sets bit (index + 1) for every rectangle (x, y, w, h) that overlaps the area.
    private static int overlapMask(int[][] rects, int[] area) {
        int mask;
        // A null list overlaps nothing, so the mask is 0.
        if (rects != null) {
            mask = 0;
            for (int index = 0; index < rects.length; index++) {
                // Edges are inclusive, so rectangles that only touch count as overlapping.
                if (rects[index][0] <= area[0] + area[2] && rects[index][1] <= area[1] + area[3]
                        && rects[index][0] + rects[index][2] >= area[0]
                        && rects[index][1] + rects[index][3] >= area[1]) {
                    // Addition binds before the shift, so rectangle i sets bit i + 1 and bit 0
                    // stays free for the caller's main layer. Overlaps with rectangles 0 and 1
                    // give binary 110, which is 6.
                    mask |= 1 << index + 1;
                }
            }
        } else {
            mask = 0;
        }
        return mask;
    }

    /**
     * Puts a ceremony line on screen. hoverIndex picks the speaker portrait (-2 is the presenter
     * sprite), labelTimer restarts the reveal, and countdown sets how long the finished line stays
     * (-1 keeps it until replaced). A null hint leaves the old text in labelView, but drawHeader()
     * hides the box.
     */
    private void showMessage(int hoverIndex, String hint, int countdown) {
        this.hoverIndex = hoverIndex;
        this.hint = hint;
        labelTimer = 0;
        this.countdown = countdown;
        if (hint != null) {
            labelView.setText(hint);
        }
    }

    /**
     * Draws the exploration strip of the bottom list at y = top. It draws two tiled parallax rows,
     * queues every gameData.objectList entry as a sorted sprite, then adds the damage numbers, the
     * progress gauge and the timed title or dim overlays. Value labels for kind-3 objects are
     * collected into hints and hintCount for render2().
     */
    private void drawField(Graphics g, int top) {
        g.setClip(1.0F, top, 238.0F, 42.0F);
        Stage area = this.gameData.stages[this.gameData.stageIndex];
        hintCount = 0;
        // The view follows progress with a 59-pixel lead, clamped between -120 and the stage
        // length minus 128. Example: progress 200 on a long stage gives scroll 141.
        int scroll = Game.clamp(this.gameData.progress - 59, -120, area.getRewardGold(this.gameData.floor) - 238 + 110);
        // Element 4 of a frame is its width, so the back row repeats every backWidth pixels.
        int backWidth = this.gameData.fieldSprites.animations[0].getFrame(area.costIndex, 0)[4];
        // Adding ten widths keeps the remainder non-negative while scroll is above -10 widths.
        // Example: width 100 and scroll -30 give (1000 - 30) % 100 = 70.
        int backOffset = (backWidth * 10 + scroll) % backWidth;
        // Covers the 238-pixel strip plus one extra tile, so the shifted row leaves no gap.
        for (int tileX = 0; tileX < backWidth + 238; tileX += backWidth) {
            this.gameData.fieldSprites.drawFrame(g, tileX + 1 - backOffset, top, 0, area.costIndex);
        }
        int frontWidth = this.gameData.fieldSprites.animations[1].getFrame(area.rewardId, 0)[4];
        int frontOffset = (frontWidth * 10 + scroll) % frontWidth;
        for (int tileX = 0; tileX < frontWidth + 238; tileX += frontWidth) {
            this.gameData.fieldSprites.drawFrame(g, tileX + 1 - frontOffset, top + 42, 1, area.rewardId);
        }
        // Empties the shared sprite queue before this strip's objects are added. sortSprites() and
        // drawSprites() below flush it.
        this.gameData.clearSprites();
        for (int index = 0; index < this.gameData.objectList.size(); index++) {
            // Object layout shared with tickEvents(): [0] kind, [1] id, [2] world x, [3] ground
            // offset, [4] height above ground, [5] frame counter, [6] state.
            int[] object = (int[]) this.gameData.objectList.elementAt(index);
            int type = object[0];
            int x = object[2] - scroll;
            int baseY = top + 42 + object[3];
            // Objects on the same ground row get distinct keys because the list index is
            // subtracted.
            int depth = baseY * 100 - index;
            int y = baseY - object[4];
            if (type == 0) {
                Quest entity = this.gameData.quests[object[1]];
                // Kind-1 quests that are not finished (state 2) draw as a marker with a post below
                // it.
                if (entity.kind == 1 && entity.state != 2) {
                    int active = 1;
                    // Before flag 4 is set, an inactive quest draws greyed (frames 2 and 1)
                    // instead of as the bobbing marker.
                    if (!this.gameData.hasFlag(4) && entity.isInactive()) {
                        active = 0;
                    }
                    if (active != 0) {
                        // The marker bobs by at most one pixel, following a sine of the frame
                        // counter.
                        this.gameData.addSprite(3, 11, -1, depth, 12, 0, x,
                                y - 10 + MathUtils.round(Trig.sin(object[5] * 20) * 1.0F));
                        Game gameData = this.gameData;
                        // The post sorts 10000 lower than the marker, so they never share a depth
                        // key.
                        depth -= 10000;
                        gameData.addSprite(3, 11, -1, depth, 19, 0, x, y);
                    } else {
                        this.gameData.addSprite(3, 11, -1, depth, 12, 2, x, y);
                        Game gameData = this.gameData;
                        depth -= 10000;
                        gameData.addSprite(3, 11, -1, depth, 19, 1, x, y);
                    }
                } else if (entity.kind == 2) {
                    int spriteId = entity.modifier;
                    // Frame follows damage taken: (total - remaining) * frames / total, capped at
                    // the last frame. Example: total 100, remaining 25 and 4 frames give frame 3.
                    int frameIndex = Game.min((object[8] - object[7]) * this.gameData.fieldSprites.animations[spriteId].getFrameCount() / object[8],
                            this.gameData.fieldSprites.animations[spriteId].getFrameCount() - 1);
                    // State 1 is a hit. A hit (object[9], stored by tickEvents()) under 30 percent
                    // of the total uses table 12; a larger one uses table 13.
                    if (object[6] == 1) {
                        if (object[9] * 100 / object[8] < 30) {
                            this.gameData.addSprite(3, 12, object[5], depth, spriteId, frameIndex, x, y);
                        } else {
                            this.gameData.addSprite(3, 13, object[5], depth, spriteId, frameIndex, x, y);
                        }
                    } else if (object[6] == 2) {
                        // State 2 throws the enemy away in an arc: x gains 8 per frame and y
                        // follows t * t - 10t, so at t = 5 it is 25 pixels up and at t = 10 it is
                        // back on the ground.
                        int jumpX = x + object[5] * 8;
                        int jumpY = y - object[5] * 10 + object[5] * object[5];
                        this.gameData.addSprite(3, 11, -1, depth, spriteId, frameIndex, jumpX, jumpY);
                    } else {
                        this.gameData.addSprite(3, 11, -1, depth, spriteId, frameIndex, x, y);
                    }
                } else if (entity.power != -1) {
                    Student character = this.gameData.students[entity.power];
                    if (character.power != -1) {
                        int spriteId = entity.modifier == -1 ? 0 : entity.modifier;
                        // Alternates between two frames every 11 ticks.
                        int frameIndex = object[5] / 11 % 2;
                        this.gameData.addSprite(3, 15, character.power, depth, spriteId, frameIndex, x, y);
                    } else {
                        // Sprite 4 when object[6] is 0 and 8 otherwise, unless the quest names its
                        // own sprite in modifier.
                        int spriteId = object[6] == 0 ? 4 : 8;
                        if (entity.modifier != -1) {
                            spriteId = entity.modifier;
                        }
                        int frameIndex = this.gameData.spriteIndex(spriteId, object[5]);
                        this.gameData.addSprite(3, 2, entity.power, depth, spriteId, frameIndex, x, y);
                    }
                } else {
                    int spriteId = entity.modifier;
                    // Loops the animation by the frame counter.
                    int frameIndex = object[5] % this.gameData.fieldSprites.animations[spriteId].getFrameCount();
                    this.gameData.addSprite(3, 11, -1, depth, spriteId, frameIndex, x, y);
                }
            } else if (type == 1) {
                int spriteId = object[1];
                int frameIndex = object[5];
                this.gameData.addSprite(3, 11, -1, depth, spriteId, frameIndex, x, y);
            } else if (type == 2) {
                int spriteId = object[1];
                int frameIndex = object[5] % this.gameData.fieldSprites.animations[spriteId].getFrameCount();
                this.gameData.addSprite(3, 11, -1, depth, spriteId, frameIndex, x, y);
            } else if (type == 4) {
                int spriteId = object[1];
                int frameIndex = object[5] % this.gameData.fieldSprites.animations[spriteId].getFrameCount();
                Game gameData = this.gameData;
                // Kind-4 effects sort 100 deeper than an object at the same spot.
                depth += 100;
                gameData.addSprite(3, 11, -1, depth, spriteId, frameIndex, x, y);
            } else if (type != 5 && type != 6 && type != 7) {
                if (type == 8) {
                    this.gameData.addSprite(3, 16, index, depth, 0, object[5], x, y);
                } else if (type == 3) {
                    // Kind 3 is a party member. object[6] holds its state, written by
                    // markPending() and tickEvents().
                    int variant = object[6];
                    int frameIndex = 0;
                    int spriteId;
                    // State 3 drops the member in. For 12 ticks a shadow is queued and the body
                    // falls from 40 pixels up, then two landing frames follow, then animation 24.
                    if (variant == 3) {
                        if (object[5] < 12) {
                            this.gameData.addActorSprite(3, -1, depth - 10000, 23, 0, x, y, 0);
                            y -= Tween.interpolate(40, 0, 12, object[5], -80);
                            frameIndex = 2;
                            spriteId = 30;
                        } else if (object[5] < 14) {
                            frameIndex = 1;
                            spriteId = 30;
                        } else {
                            frameIndex = this.gameData.spriteIndex(24, object[5] - 14);
                            spriteId = 24;
                        }
                    } else if (variant == 0) {
                        frameIndex = this.gameData.spriteIndex(3, object[5]);
                        spriteId = 3;
                    } else if (variant == 1) {
                        frameIndex = this.gameData.spriteIndex(7, object[5]);
                        spriteId = 7;
                    } else if (variant == 2) {
                        frameIndex = this.gameData.spriteIndex(25, object[5]);
                        spriteId = 25;
                    } else if (variant == 4) {
                        frameIndex = object[5] / 11 % 2 + 1;
                        spriteId = 15;
                    } else if (variant == 5) {
                        // State 5 is the charge: slow frames until tick 7, a held frame until 15,
                        // then faster cycling. tickEvents() moves the member forward on the same
                        // thresholds.
                        if (object[5] < 7) {
                            frameIndex = object[5] / 4 % this.gameData.effectSheet.animations[7].getFrameCount();
                            spriteId = 7;
                        } else if (object[5] < 15) {
                            frameIndex = 0;
                            spriteId = 7;
                        } else if (object[5] < 19) {
                            frameIndex = object[5] / 3 % this.gameData.effectSheet.animations[7].getFrameCount();
                            spriteId = 7;
                        } else {
                            frameIndex = object[5] / 2 % this.gameData.effectSheet.animations[7].getFrameCount();
                            spriteId = 7;
                        }
                    } else if (variant == 6) {
                        // State 6 is the strike: charge frames for 5 ticks, a pose until 10,
                        // animation 25 until 46, then idle frames.
                        if (object[5] < 5) {
                            frameIndex = object[5] / 4 % this.gameData.effectSheet.animations[7].getFrameCount();
                            spriteId = 7;
                        } else if (object[5] < 10) {
                            frameIndex = 0;
                            spriteId = 3;
                        } else if (object[5] < 46) {
                            frameIndex = this.gameData.spriteIndex(25, object[5] - 10);
                            spriteId = 25;
                        } else {
                            frameIndex = this.gameData.spriteIndex(3, object[5] - 46);
                            spriteId = 3;
                        }
                    } else if (variant == 7) {
                        frameIndex = 0;
                        depth++;
                        x -= object[5] * 5;
                        y = y - object[5] * 5 + object[5] * object[5];
                        spriteId = 32;
                    } else {
                        spriteId = 3;
                    }
                    // object[13] is the remaining display time of the value label in object[12].
                    // tickEvents() counts it down.
                    if (object[13] > 0) {
                        // The label sits 31 pixels above the member.
                        int labelY = y - 31;
                        int labelValue = object[12];
                        // The label list grows by one only when full and is reused between frames;
                        // hintCount is reset at the top of each draw, so stale entries past it
                        // must be ignored.
                        if (hintCount >= hints.length) {
                            int[][] grown = new int[hintCount + 1][];
                            System.arraycopy(hints, 0, grown, 0, hints.length);
                            grown[grown.length - 1] = new int[3];
                            hints = grown;
                        }
                        int[] label = hints[hintCount];
                        label[0] = x;
                        label[1] = labelY;
                        label[2] = labelValue;
                        hintCount++;
                    }
                    // Party members go through addActorSprite with their id in object[1], not
                    // through the shared tables used above.
                    this.gameData.addActorSprite(2, object[1], depth, spriteId, frameIndex, x, y, 0);
                }
            } else {
                this.gameData.addSprite(3, 14, index, depth, 0, object[5], x, y);
            }
        }
        this.gameData.sortSprites();
        this.gameData.drawSprites(g);
        // Shows the enemy's remaining amount while a kind-2 quest is met (mode 4) or fought (mode
        // 6).
        if (this.gameData.mode == 4 && this.gameData.currentQuest.kind == 2 || this.gameData.mode == 6) {
            int[] eventData = this.gameData.currentEntry;
            int eventX = eventData[2] - scroll;
            int eventY = top + 42 + eventData[3];
            int amount = eventData[7];
            if (this.gameData.mode == 4) {
                // In mode 4 the number counts up from 0 to the full amount over 10 timer steps.
                amount = Tween.interpolate(0, eventData[7], 10, this.gameData.timer, 80);
            }
            // With no recent hit, only the remaining amount is drawn. Otherwise the amount shakes
            // and the hit size in pendingCost[0] floats up and to the right.
            if (pendingCost == null) {
                this.gameData.drawNumber(g, 32, (long) amount, eventX + 12, eventY - 9, 0);
            } else {
                this.gameData.drawNumber(g, 32, (long) amount, MathUtils.edgeOffset(0, 2, 3, pendingCost[1]) + (eventX + 12), eventY - 9, 0);
                int offsetX = Tween.interpolate(0, 30, 20, pendingCost[1] + 1, 80);
                int offsetY = -MathUtils.edgeOffset(0, 8, 10, pendingCost[1] + 1);
                this.gameData.drawNumber(g, 36, (long) pendingCost[0], eventX + 22 + offsetX, offsetY + (eventY - 8), 0);
                // The popup's frame count advances here, once per drawn frame, and the popup ends
                // after 40 frames.
                pendingCost[1]++;
                if (pendingCost[1] >= 40) {
                    pendingCost = null;
                }
            }
        }
        // The gauge frame sits at x 149. Its marker slides from x 156 to the gauge's right end
        // minus 8 as progress goes from 0 to the stage length.
        int gaugeY = top + 7;
        int gaugeWidth = this.gameData.fieldSprites.animations[2].getFrame(0, 0)[4];
        this.gameData.fieldSprites.draw(g, 149.0F, gaugeY, 2);
        this.gameData.fieldSprites.draw(g, Tween.interpolate(156, gaugeWidth + 149 - 8, area.getRewardGold(this.gameData.floor), this.gameData.progress, 0),
                gaugeY + 5, 3);
        // Mode 2 shows a title card 20 timer steps in: black fades up to alpha 128 over 5 steps,
        // holds, and fades out from step 60.
        if (this.gameData.mode == 2 && this.gameData.timer > 20) {
            int tick = this.gameData.timer - 20;
            int alpha = Tween.interpolate(0, 128, 5, tick, 0);
            if (tick >= 60) {
                alpha = Tween.interpolate(128, 0, 5, tick - 60, 0);
            }
            if (alpha > 0) {
                if (alpha != 255) {
                    g.setBlend(1, alpha, 255 - alpha);
                }
                g.setColor(0, 0, 0);
                g.fillRect(1.0F, top, 238.0F, 42.0F);
                if (alpha != 255) {
                    g.resetBlend();
                }
                // The stage name and badge fade in from step 10 and out from step 50.
                if (10 <= tick) {
                    int textAlpha = Tween.interpolate(0, 255, 5, tick - 10, 0);
                    if (tick >= 50) {
                        textAlpha = Tween.interpolate(255, 0, 5, tick - 50, 0);
                    }
                    if (textAlpha >= 255) {
                        // record.ints[8] == 1 selects the variant drawn with a second colour, the
                        // same switch used for other titles on this screen.
                        if (this.gameData.record.ints[8] == 1) {
                            g.setColor(255, 255, 255);
                            g.drawString(getLabel("\u300e") + area.getStageName(this.gameData.floor) + getLabel("\u300f"), 120.0F, top + 4, Graphics.rgb(60, 100, 200), 2);
                        } else {
                            g.setColor(255, 255, 255);
                            g.drawString(getLabel("\u300e") + area.getStageName(this.gameData.floor) + getLabel("\u300f"), 120.0F, top + 4, 2);
                        }
                    }
                    if (textAlpha != 255) {
                        g.setBlend(1, textAlpha, 255 - textAlpha);
                    }
                    Game gameData = this.gameData;
                    int badgeId = area.recordId;
                    // The badge animation is shifted by 10 steps so it starts together with the
                    // text.
                    tick -= 10;
                    gameData.drawBadge(g, 84, top + 20, 15, badgeId, tick);
                    if (textAlpha != 255) {
                        g.resetBlend();
                    }
                }
            }
        }
        // Mode 7 dims the strip 5 steps in, rising to alpha 160 over 20 steps.
        if (this.gameData.mode == 7 && 5 < this.gameData.timer) {
            int alpha = Tween.interpolate(0, 160, 20, this.gameData.timer - 5, 0);
            g.setBlend(1, alpha, 255 - alpha);
            g.setColor(0, 0, 0);
            g.fillRect(1.0F, top, 238.0F, 42.0F);
            g.resetBlend();
        }
        g.resetClip();
    }

    // Tiles the window background, then draws its corners and border lines.
    private void drawWindow(Graphics g, int x, int y, int width, int height) {
        // Frame 0 of animation 30 is the fill tile. Elements 1 to 5 are image index, source x,
        // source y, width and height.
        int[] tile = gameData.windowSheet.animations[30].getFrame(0, 0);
        // The fill is inset 2 pixels from the left and top, and 4 pixels less in height, leaving
        // room for the border lines.
        int innerX = x + 2;
        int innerY = y + 2;
        int innerWidth = width - 2;
        int innerHeight = height - 4;
        // The fill stops at the 240-pixel right edge while the panel slides off screen.
        if (innerX + innerWidth > 240) {
            innerWidth = 240 - innerX;
        }
        int tileWidth;
        // The last tile in each row and column is cut to the remaining size, so any panel size is
        // covered exactly.
        for (int offsetX = 0; offsetX < innerWidth; offsetX += tileWidth) {
            tileWidth = Game.min(innerWidth - offsetX, tile[4]);
            int tileHeight;
            for (int offsetY = 0; offsetY < innerHeight; offsetY += tileHeight) {
                tileHeight = Game.min(innerHeight - offsetY, tile[5]);
                g.drawRegion(gameData.windowSheet.images[tile[1]], innerX + offsetX, innerY + offsetY, tile[2], tile[3], tileWidth, tileHeight);
            }
        }
        // The corner frames sit at the top and bottom of the left edge. The lines below draw the
        // top, bottom and left borders in two shades.
        gameData.windowSheet.drawFrame(g, x, y, 29, 0);
        gameData.windowSheet.drawFrame(g, x, y + height - 3, 29, 1);
        g.setColor(230, 255, 230);
        g.fillRect(x + 3, y, width - 3, 1.0F);
        g.fillRect(x + 3, y + height - 1, width - 3, 1.0F);
        // The left border lines are skipped when their x is off the 240-pixel area.
        if (x < 240) {
            g.fillRect(x, y + 3, 1.0F, height - 6);
        }
        g.setColor(170, 202, 170);
        g.fillRect(x + 3, y + 1, width - 3, 1.0F);
        g.fillRect(x + 3, y + height - 2, width - 3, 1.0F);
        if (x + 1 < 240) {
            g.fillRect(x + 1, y + 3, 1.0F, height - 6);
        }
    }

    /**
     * Draws a magazine's printing-scene panel at y = top. It draws the background, then kind-1
     * panel frames sorted by y, a cover frame, and kind-0 and kind-2 character records clipped to
     * the background. Record layout: [0] kind, [1] character id, [2] x, [3] y, [4] animation, [5]
     * frame.
     */
    private void drawPanelContents(Graphics g, int top, Magazine panel) {
        int[] background = gameData.windowSheet.animations[45].getFrame(0, 0);
        int width = background[4];
        int height = background[5];
        gameData.windowSheet.drawFrame(g, 0.0F, top, 45, 0);
        // Grows the shared index array when this panel has more records than any panel before.
        if (AwardScreen.sortOrder.length < panel.records.size()) {
            AwardScreen.sortOrder = new int[panel.records.size()];
        }
        int[] sortOrder = AwardScreen.sortOrder;
        for (int index = 0; index < panel.records.size(); index++) {
            sortOrder[index] = index;
        }
        // Orders the parts by their y position.
        for (int pass = 0; pass < panel.records.size() - 1; pass++) {
            // A bubble pass that swaps only on a strictly greater y, so records with equal y keep
            // their list order.
            for (int index = panel.records.size() - 1; index > pass; index--) {
                int[] upper = (int[]) panel.records.elementAt(sortOrder[index - 1]);
                int[] lower = (int[]) panel.records.elementAt(sortOrder[index]);
                if (upper[3] > lower[3]) {
                    MathUtils.swap(sortOrder, index - 1, index);
                }
            }
        }
        // Only kind-1 records are drawn here, between the two background frames.
        for (int index = 0; index < panel.records.size(); index++) {
            int[] part = (int[]) panel.records.elementAt(sortOrder[index]);
            if (part[0] == 1) {
                gameData.windowSheet.drawFrame(g, part[2] + 0, part[3] + top, 46, part[5]);
            }
        }
        // Frame 1 of animation 45 is drawn over the panels and under the characters.
        gameData.windowSheet.drawFrame(g, 0.0F, top, 45, 1);
        // Characters are clipped to the background frame so that they stay inside the row.
        g.setClip(0.0F, top, width, height);
        // Character y values are offsets from 2 pixels above the panel's bottom edge.
        int baseY = top + height - 2;
        for (int index = 0; index < panel.records.size(); index++) {
            int[] part = (int[]) panel.records.elementAt(sortOrder[index]);
            if (part[0] == 0) {
                gameData.drawCharacter(g, part[2] + 0, part[3] + baseY, part[4], part[5], part[1]);
            } else if (part[0] == 2 && panel.findRecord(0, 0)[4] != 26) {
                gameData.drawCharacter(g, part[2] + 0, part[3] + baseY, part[4], part[5], part[1]);
            }
        }
        g.resetClip();
    }

	/**
	 * Draws a frame: render2() draws the scene, then up to three black overlays are laid on top.
	 * The overlays are the startAnimation() fade, the mode2 6 fade and the intro fade.
	 */
	@Override
	public final void render(Graphics g) {
		super.render(g);

		// The map area is recomputed from the loader size every frame, so a size change takes
		// effect at once.
		screenWidth = spriteLoader.getWidth() - cameraX;
		viewHeight = spriteLoader.getHeight() - hudHeight;
		mapHeight = 2;
		phase = 0;
		// Example: screenWidth 240 gives scrollY 88.
		int z = screenWidth / 4 + 28;
		if (z != scrollY) {
			scrollY = z;
		}

		// A changed view id updates the view and resets the scroll cache, so drawMenuLayers()
		// redraws the layers.
		if (gameData.lastViewId != gameData.getViewId()) {
			gameData.updateView();
			resetBounds();
		}

		try {
			render2(g);
		} catch (Exception e) {
			throw e;
		}

		// animState 1 fades to black over 20 steps of animStep, and animState 2 fades back.
		// execute() switches state between the two.
		if (animState != -1) {
			int alpha;
			if (animState == 1) {
				alpha = Tween.interpolate(0, 255, 20, animStep, 0);
			} else {
				alpha = Tween.interpolate(255, 0, 20, animStep, 0);
			}
			// Zero alpha skips the fill. Blend mode 0 with 255 restores plain drawing.
			if (alpha != 0) {
				g.setBlend(1, alpha, 255 - alpha);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, spriteLoader.getWidth(), spriteLoader.getHeight());
				g.setBlend(0, 0xff, 0);
			}
		}

		int LIMIT = 20;
		// mode2 6 fades to black over 20 ticks, holds until 40, then fades back over 20.
		if (mode2 == 6) {
			int alpha;
			if (actionTimer < LIMIT) {

				alpha = Tween.interpolate(0, 255, LIMIT, actionTimer, 0);
			} else if (actionTimer < 40) {
				alpha = 255;
			} else {
				alpha = Tween.interpolate(255, 0, LIMIT, actionTimer - 40, 0);
			}
			g.setBlend(1, alpha, 255 - alpha);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, spriteLoader.getWidth(), spriteLoader.getHeight());
			g.setBlend(0, 0xff, 0);
		}
		// Fades in over 10 frames, holds until 30, then fades out. execute() ends the intro at 40.
		if (introPlaying) {
			int alpha;
			LIMIT = 10;
			if (focusIndex < LIMIT) {
				alpha = Tween.interpolate(0, 255, LIMIT, focusIndex, 0);
			} else if (focusIndex >= 30) {
				alpha = Tween.interpolate(255, 0, LIMIT, focusIndex - 30, 0);
			} else {
				alpha = 255;
			}
			if (alpha != 0) {
				g.setBlend(1, alpha, 255 - alpha);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, spriteLoader.getWidth(), spriteLoader.getHeight());
				g.setBlend(0, 0xff, 0);
			}
		}

		// Marks drawing as finished for toString().
		mapHeight = -1;
	}

	/**
	 * Prepares the screen each time it becomes current. It applies pending resets, reloads the
	 * tile images, rebuilds the background image and sets mode2 0, then clears the per-visit
	 * counters. It returns true.
	 */
	@Override
	public final boolean update() throws IOException {
		super.update();

		// The block below runs only while initialized is false.
		if (!initialized) {
			// When record.ints[20] is 1, every available entity in groups 1 and up is tried for
			// unlock. The event lists are then cleared and the flag is reset.
			if (gameData.record.ints[20] == 1) {
				for (int b = 1; b < gameData.entities.length; b++) {
					Entity[] ues = gameData.entities[b];
					for (int u = 0; u < ues.length; u++) {
						Entity institude = ues[u];
						if (institude.isAvailable()) {
							institude.tryUnlock();
						}
					}
				}
				gameData.pendingEvents.removeAllElements();
				gameData.eventLog.removeAllElements();
				gameData.record.ints[20] = 0;
			}
			// Menu reused for command 8 in execute(), created only once.
			if (animator == null) {
				animator = new MenuScreen(2, 5, 25);
			}
			frame = 0;
			actionTimer = 0;
			animState = -1;
			gameData.eventLog.removeAllElements();
			cursorStartX = 100;
			cursorEndX = 120;
			cursorStartY = 100;
			cursorEndY = 120;
			gameData.playSound(Game.soundIds[13]);

			// Reads the stored value for setting 393216 and applies it again. This class handles
			// no such id, so both calls go to BaseScene.
			int v = readSetting(393216, 0);
			applySetting(393216, v);
		}
		// Effectively no deadline.
		deadline = Integer.MAX_VALUE;

		// Example: width 240 gives scrollX -112.
		scrollX = -screenWidth / 2 + 8;
		scrollY = screenWidth / 4;
		// The previous tile set is released before the set chosen by record.ints[23] is loaded.
		if (gameData.tileImages != null) {
			gameData.tileImages.release();
		}
		gameData.tileImages = new SpriteSet("img" + gameData.record.ints[23] + ".inf", null);
		gameData.tileImages.load(PaletteFactory.create(1, 9));

		// Refreshes the view, then replaces the background image and invalidates the HUD caches.
		gameData.updateView();
		initLayout();

		if (animator == null) {
			animator = new MenuScreen(2, 5, 25);
		}
		// Enters the map state. setState() also sets the soft keys and resets the scroll cache.
		setState(0);
		frame = 0;
		healthPoints = 0;
		// Starts the list already at the stored row, so it does not slide on entry.
		budget = gameData.record.ints[26] * 100;
		bonusCount = 0;
		crowd = 0;
		actionTimer = 0;
		cursorFrame = 0;
		// Puts touchPoint 120 pixels into the view from the scroll origin.
		touchPoint[0] = scrollX + 120;
		touchPoint[1] = scrollY + 120;
		gameData.eventLog.removeAllElements();
		// LayoutSolver is switched on before the first drawWorld() adds pieces to it.
		LayoutSolver.enable();

		introPlaying = false;
		focusIndex = 0;
		countdown2 = 0;

		moneyBounce = 0;

		effects = new Vector();
		crowd = 0;
		idleTicks = 0;
		avgValue = 0;
		dropCount = 0;
		cursorFrame = 0;
		pendingCost = null;
		tab = 0;
		introPlaying = false;
		focusIndex = 0;

		alertShown = false;
		ceremonyOver = false;
		activeList = null;
		bonusCount2 = 0;

		// Takes the current input source. drawList() asks it for the pressed state of region 25.
		input = InputHandler.current();
		autoPlay = false;
		isPaired = false;
		return true;
	}

	/**
	 * Accepts every gesture.
	 */
	@Override
	public final boolean isAllowed(GestureEvent gestureEvent) {
		return true;
	}

	/**
	 * Moves the list selection to the row that shows the given choice id. Its position is stored
	 * in record.ints[26] and budget is snapped so the list does not slide. An id missing from
	 * getChoices() changes nothing. tickEvents() calls this with 3 to bring the exploration row
	 * into view.
	 */
	public final void selectSpeed(int choice) {
		int[] choices = getChoices();
		for (int b = 0; b < choices.length; b++) {
			if (choices[b] == choice) {
				gameData.record.ints[26] = b;
				budget = gameData.record.ints[26] * 100;
				break;
			}
		}
	}

	/**
	 * Stores a value sent by a touch region or a saved setting. After masking, 262144 is the list
	 * row, 983040 the panel tab, 786432 the grid cell packed as a short, and 917504 the enabled
	 * flag. Other ids go to BaseScene.
	 */
	@Override
	public final void applySetting(int valueType, int settingValue) {
		// the upper bits select the setting
		valueType &= ~0xffff;
		switch (valueType) {
		case 262144: {
			gameData.record.ints[26] = settingValue;
			break;
		}
		case 983040: {
			// There is no break on purpose, so a 983040 setting stores the tab and also updates
			// selectedCell from the same value.
			tab = settingValue;
			// no break
		}
		case 786432: {
			// Splits the short into its two bytes, reversing the BitUtil.toShort call in
			// readSetting(). render2()'s grid regions send column << 8 | row.
			selectedCell[0] = BitUtil.toByteArray((short) settingValue)[0];
			selectedCell[1] = BitUtil.toByteArray((short) settingValue)[1];
			break;
		}
		case 917504: {
			this.enabled = settingValue == 1;
			break;
		}
		default:
			super.applySetting(valueType, settingValue);
			break;
		}
	}

	/**
	 * Per-frame driver. It handles the store request, advances gameData, chains to menus on
	 * commands 7 and 8, and plays the intro. It then runs tick() a number of times, or advances
	 * the fade. It returns false when a fade-out completes.
	 */
	@Override
	public final boolean execute() throws IOException, InterruptedException {
		boolean result = true;
		super.execute();

		mapHeight = 1;
		phase = 0;
		// Focus 100 marks the final dialog; tick() sets it. The loop stops and the platform opens
		// the market details page for this app's package name. pendingRequest is cleared even if
		// opening fails.
		if (pendingRequest != null && pendingRequest.focus == 100) {
			try {
				loop.stop();
				String pkg = IApplication.getInstance().getPackageName();
				// The package name loses its last character before the page address is built.
				pkg = pkg.substring(0, pkg.length() - 1);
				ScreenManager.open("market://details?id=" + pkg);
			} finally {
				pendingRequest = null;
			}
		} else {
			phase = 2000;
			// When the loop runs at 10 fps or less, two ticks are run per pass to keep game speed.
			int speed = loop.getFps() <= 10 ? 2 : 1;
			phase = 2002;

			// Steps passed to gameData.advance(): 5 by default, 6 while the ticker shows a message
			// or the current magazine is of type 1, 3 or 4, and 7 when one of the first three
			// magazines is on sale (type 5).
			int steps = 5;
			if (gameData.tickerState != 0 && gameData.tickerState != 1) {
				steps = 6;
			}
			if (gameData.magazine != null && (gameData.magazine.type == 1 || gameData.magazine.type == 4 || gameData.magazine.type == 3)) {
				steps = 6;
			}

			for (int b = 0; b < gameData.magazines.size(); b++) {
				if (b < 3) {
					Magazine buildingTemp = (Magazine) gameData.magazines.elementAt(b);
					if (buildingTemp.type == 5) {
						steps = 7;
					}
				}
			}
			// During the ceremony, gameData advances by 3 only while clip 2 is in a state other
			// than 2.
			if (mode2 == 5) {
				if (gameData.clips[2].getState() != 2) {
					gameData.advance(3);
				}
			} else {
				gameData.advance(steps);
			}

			phase = 2003;
			// record.ints[9] == 1 doubles the ticks in mode2 0. Other modes run once. Holding the
			// select key in auto play runs three.
			int times = gameData.record.ints[9] == 1 ? 2 : 1;
			if (mode2 != 0) {
				times = 1;
			}
			if (autoPlay && uiManager.isKeyHeld(1048576)) {
				times = 3;
			}

			phase = 2006;
			// The pause flag lasts one frame. It forces a single tick and is cleared at once.
			final boolean paused = isPaused;
			isPaused = false;

			if (paused) {
				times = 1;
			}

			phase = 2017;
			// Commands 8 and 7 leave for a menu before any tick runs, and their result is
			// returned.
			if (Game.isCommand(8)) {
				mapHeight = -1;
				result = chainTo(animator);
			} else if (Game.isCommand(7)) {
				mapHeight = -1;
				result = chainTo(new MenuScreen(13));
			} else {
				phase = 2020;
				// Normal frames run only when no fade is active.
				if (animState == -1) {
					if (introPlaying) {
						// On the first intro frame, both soft keys show label 0. playSlotSound()
						// restores the state's labels when the intro ends at 40 frames.
						if (focusIndex == 0) {
							show(Game.labels[0], Game.labels[0]);
						}
						// The intro is under way, so this frame returns without ticking.
						if (++focusIndex < 40) {
							return result;
						}
						introPlaying = false;
						playSlotSound(mode2);
					}
					// tick(0) reads input and dialog results. Later passes in the same frame only
					// advance the simulation and stop once another task is current.
					for (int b = 0; b < times * speed; b++) {
						if (!Game.isActive(this)) {
							break;
						}
						tick(b);
					}
					// Wrapping at Integer.MAX_VALUE keeps frame non-negative.
					frame = (frame + 1) % Integer.MAX_VALUE;
					if (refreshRequested) {
						gameData.refreshView(true);
						refreshRequested = false;
					}
					mapHeight = -1;
					return result;
				}
				// After 20 steps a fade-in switches to nextState and starts fading out. A
				// completed fade-out restores the soft keys and makes execute() return false.
				if (++animStep > 20) {
					animStep = 0;
					if (animState == 1) {
						animState = 2;
						setState(nextState);
						nextState = -1;
					} else {
						animState = -1;
						playSlotSound(mode2);
						result = false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Makes the money counter bounce after count ticks. tick() counts countdown2 down in mode2 0
	 * and 1.
	 */
	public final void setPhase(int count) {
		countdown2 = count;
	}

	/**
	 * On release, frees gameData resources and drops queued scheduled messages.
	 */
	@Override
	public final boolean isReady() {
		super.isReady();
		gameData.release();
		gameData.messages.removeAllElements();
		return true;
	}

	/**
	 * Integer.MAX_VALUE never equals a real scroll, so the next drawMenuLayers() redraws the
	 * layers.
	 */
	public final void resetBounds() {
		lastScrollPos = Integer.MAX_VALUE;
		lastScrollTarget = Integer.MAX_VALUE;
	}

	/**
	 * Replaces the background image with one the size of the screen and fills it black. Every HUD
	 * cache is invalidated so drawSelectionHud() redraws, and the scroll cache is reset.
	 */
	public final void initLayout() {
		// The old image and its graphics are disposed before new ones are created, so only one
		// pair is held.
		if (gameData.backgroundImage != null) {
			gameData.backgroundGraphics.dispose();
			gameData.backgroundImage.dispose();
		}
		gameData.backgroundImage = Image.create(spriteLoader.getWidth(), spriteLoader.getHeight());
		gameData.backgroundGraphics = gameData.backgroundImage.getGraphics();
		// -1 never matches a stored count or date, so every cached HUD value counts as changed.
		int a = -1;
		cachedCount0 = a;
		cachedCount1 = a;
		lastTickTime = a;
		cachedCount2 = a;
		flashTimer = a;
		cachedSlot = a;
		cachedIndex = a;

		Graphics g = gameData.backgroundGraphics;
		int backColor = 0;
		g.setColor(Graphics.rgb(backColor, backColor, backColor));
		g.fillRect(0, 0, gameData.backgroundImage.getWidth(), gameData.backgroundImage.getHeight());
		resetBounds();
	}

	/**
	 * Makes the money counter bounce on the next tick.
	 */
	public final void markPhaseReady() {
		countdown2 = 1;
	}

	/**
	 * Runs on loaderThread while mode2 is 5. It polls every millisecond while this scene is still
	 * in the loop, mode2 is still 5 and Main.getScreen() is null. As soon as clip 2 leaves state
	 * 2, it advances gameData by 3 and ends.
	 */
	@Override
	public final void run() {
		try {
			while (loop.indexOf(this) != -1 && mode2 == 5 && Main.getScreen() == null) {
				if (gameData.clips[2].getState() != 2) {
					gameData.advance(3);
					return;
				}
				// Interrupting the sleep ends the loop. The finally block still clears
				// loaderThread.
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
		} finally {
			// Clearing the field lets setState() start a new watcher the next time mode2 becomes
			// 5.
			loaderThread = null;
		}
	}

	/**
	 * Debug summary: mode2, mapHeight and phase show which step of updating or drawing ran last.
	 */
	@Override
	public final String toString() {
		return "GameForm:" + mode2 + "," + mapHeight + "," + phase;
	}

	/**
	 * One ceremony tick. It requests a redraw and bobs the audience. While no fade runs, it
	 * reveals the speech line, plays the roulette, and feeds the script queue until a line is on
	 * screen. It then moves the confetti and the presenter and handles the fanfare clip. It
	 * returns true.
	 */
	private boolean updateTick() {
		int l;
		int index;
		loop.requestRedraw();
		SoundPlayer.update();
		// Each audience counter wraps at 50. drawHeader() lifts a sprite while its counter is
		// below 25.
		for (int j = 0; j < gridCells.length; j++) {
			for (int k = 0; k < gridCells[j].length; k++) {
				gridCells[j][k] = (gridCells[j][k] + 1) % 50;
			}

		}

		// The script and roulette pause while a black fade runs.
		if (animState == -1) {
			if (hoverIndex != -1) {
				index = hoverIndex;
				labelStep: {
					if (labelView == null) {
						break labelStep;
					}
					// the label text is revealed in steps of 15
					if (labelTimer % 15 != 0) {
						// Within a 15-step block the reveal grows by 4 up to the block end.
						// Example: 17 becomes 15 + min(2 + 4, 15) = 21.
						labelTimer = labelTimer / 15 * 15
								+ Game.min(labelTimer % 15 + 4, 15);
						break labelStep;
					}
					// At a block boundary with text still hidden, the timer steps on while more
					// than 27 characters lie beyond it. Otherwise the text box advances.
					if (!labelView.isComplete()) {
						if (labelView.getTextLength() > labelTimer + 27) {
							labelTimer += 4;
						} else {
							labelView.advance();
						}
						break labelStep;
					}
					// Once the line is complete its countdown runs. At zero, the line is hidden
					// but the speaker stays.
					if (countdown != -1) {
						countdown--;
						if (countdown <= 0) {
							showMessage(index, null, -1);
						}
					}
				}
			}
			// mode and cursorY count ticks of the current script.
			mode++;
			cursorY++;
			// Pressing select turns on auto play. execute() then runs three ticks per frame while
			// the key is held.
			if (uiManager.isKeyPressed(1048576)) {
				autoPlay = true;
			}
			// Only step 1 has per-tick work. The other steps just run the script queue below.
			switch (phase2) {
			default:
				break;

			case 1:
				// A cancelled award plays no roulette.
				if (awardResults[awardIndex][1] == -99) {
					break;
				}
				// The alarm starts 90 ticks before the script's total length: clip 2 stops and
				// sound 20 plays.
				if (!alarmPlayed && cursorY >= cursorX - 90) {
					alarmPlayed = true;
					SoundPlayer.stop(gameData.clips[2]);
					gameData.playSound(20);
				}
				if (alarmPlayed) {
					// A new title is picked every 2 ticks. Every 20 ticks it is a random eligible
					// magazine with the player's name (record.strings[0]). Otherwise it is a
					// random notice whose body differs from the current one, tried up to 100
					// times.
					if (pendingCount % 2 == 0) {
						if (pendingCount % 20 == 0
								&& candidateList.size() > 0) {
							int candidateIndex = MathUtils.randomInt(candidateList.size());
							title2 = ((Magazine) candidateList
									.elementAt(candidateIndex)).note;
							nextKey = gameData.record.strings[0];
						} else {
							for (int attempt = 0; attempt < 100; attempt++) {
								int noticeIndex = MathUtils
										.randomInt(actionQueue.size());
								Notice question1 = (Notice) actionQueue
										.elementAt(noticeIndex);
								if (!question1.body.equals(nextKey)) {
									title2 = question1.name;
									nextKey = question1.body;
									break;
								}
							}

						}
					}
					// After 90 roulette ticks, clip 20 stops, sound 21 plays, the line and queue
					// are cleared, and step 2 names the winner.
					if (pendingCount >= 90) {
						SoundPlayer.update();
						SoundPlayer.stop(gameData.clips[20]);
						gameData.playSound(21);
						hint = null;
						entries.removeAllElements();
						advanceMessage(2);
						blinkTick = 0;
						alertShown = false;
						// Magazine winners get the presenter. Categories above 0 also get
						// confetti.
						if (awardResults[awardIndex][1] >= 1000) {
							if (gameData.missions[awardResults[awardIndex][0]].category > 0) {
								markers = new Vector();
								int stepX = 4;
								int rowShift = 0;
								// Confetti fills rows from y -14 up to -180 every 6 pixels. The x
								// step grows by 3 per row, and each row is shifted by a further 8
								// pixels, modulo 20, with ±3 jitter. Example: the first row has 58
								// pieces at step 4.
								for (int rowY = -14; rowY >= -180; rowY -= 6) {
									for (int columnX = 10; columnX < 240; columnX += stepX) {
										int x = (columnX + rowShift)
												+ MathUtils.randomInt(6) - 3;
										int y = rowY
												+ MathUtils.randomInt(6) - 3;
										int[] p = new int[4];
										p[0] = x;
										p[1] = y;
										p[2] = MathUtils.randomInt(9);
										p[3] = MathUtils.randomInt(20);
										markers.addElement(p);
									}

									rowShift = (rowShift + 8) % 20;
									stepX += 3;
								}

							}
							// The presenter restarts sliding in. It leaves to the right if it is
							// left of centre (x below 120), and to the left otherwise.
							animState2[0] = 0;
							animState2[3] = 0;
							if (animState2[1] < 120) {
								animState2[4] = 1;
							} else {
								animState2[4] = -1;
							}
						}
					}
					pendingCount++;
				}
				break;
			}
			// Commands are taken in order until a line is on screen or a wait is still running.
			while (entries.size() > 0) {
				Object[] args = (Object[]) entries.firstElement();
				int seq[] = (int[]) args[0];
				Object obj = args.length > 1 ? args[1] : null;
				// A line on screen blocks the queue. When its countdown ends, showMessage() clears
				// hint and the queue moves again.
				if (hint != null) {
					break;
				}
				// {0, step} runs advanceMessage(step). advanceMessage() queues these to chain the
				// steps.
				if (seq[0] == 0) {
					advanceMessage(seq[1]);
				} else if (seq[0] == 1) {
					// {1, speaker, hold} shows the text. A speaker of -99 keeps the current
					// portrait; addMessage() uses -2.
					showMessage(seq[1] != -99 ? seq[1] : hoverIndex,
							(String) obj, seq[2]);
				} else if (seq[0] == 2) {
					// {2, ticks} counts down in place. The entry is removed only when it reaches
					// zero.
					seq[1]--;
					if (seq[1] > 0) {
						break;
					}
				} else if (seq[0] == 3) {
					// {3} settles the whole ceremony. Notice awards count as seen, magazine wins
					// are tallied by category, and their gold is summed.
					int goldTotal = 0;
					int category6Count = 0;
					int winCount = 0;
					int category7Count = 0;
					Mission mission = null;
					for (index = 0; index < awardResults.length; index++) {
						mission = gameData.missions[awardResults[index][0]];
						l = awardResults[index][1];
						// Negative rows, such as cancelled awards, change nothing.
						if (l < 0) {
							continue;
						}
						if (l < 1000) {
							gameData.notices[l].seen++;
						} else {
							winCount++;
							if (mission.category == 7) {
								category7Count++;
							}
							if (mission.category == 6) {
								category6Count++;
							}
							goldTotal += mission.rewardGold;
							// A repeatable mission that wins is set to state 2 and stops being
							// repeatable.
							if (mission.repeatable) {
								mission.setState(2);
								mission.repeatable = false;
							}
						}
					}

					try {
						// One summary message is chosen by the most notable result: category 7,
						// then category 6, then the number of wins, then none. A first-time
						// message naming the first matching winner follows. Exceptions from
						// showMessage are ignored.
						if (category7Count > 0) {
							gameData.showMessage(255);
						} else if (category6Count > 0) {
							gameData.showMessage(256);
						} else if (winCount > 0) {
							gameData.showMessage(257, String.valueOf(winCount));
						} else {
							gameData.showMessage(258);
						}
						if (category7Count > 0 && !gameData.hasFlag(322)) {
							for (index = 0; index < awardResults.length; index++) {
								mission = gameData.missions[awardResults[index][0]];
								l = awardResults[index][1];
								if (l >= 1000 && mission.category == 7) {
									Magazine magazine = (Magazine) gameData.magazines
											.elementAt(l - 1000);
									gameData.showMessage(322,
											(mission.name + "\t" + magazine.note));
									break;
								}
							}

						} else if (winCount > 0 && !gameData.hasFlag(321)) {
							for (index = 0; index < awardResults.length; index++) {
								mission = gameData.missions[awardResults[index][0]];
								l = awardResults[index][1];
								if (l >= 1000
										&& (mission.category == 0 || mission.category == 1
												|| mission.category == 2 || mission.category == 3
												|| mission.category == 4 || mission.category == 5)) {
									Magazine magazine = (Magazine) gameData.magazines
											.elementAt(l - 1000);
									gameData.showMessage(321,
											(mission.name + "\t" + magazine.note));
									break;
								}
							}

						}
					} catch (Exception exception) {
					}
					// Reputation change: +20 for any category-7 win, else -10 for any category-6
					// win, else 4 per win, else 0. Example: three ordinary wins give +12.
					// record.ints[68] stays within 0 to 100.
					int reputationChange = category7Count <= 0 ? category6Count <= 0 ? winCount <= 0 ? 0 : winCount * 4 : -10
							: 20;
					gameData.record.ints[68] = Game.clamp(gameData.record.ints[68] + reputationChange, 0, 100);
					gameData.addFunds((long) goldTotal, 0);
					// tick() hands out the prizes on the next call. The fade then returns the
					// screen to mode2 0.
					ceremonyOver = true;
					startAnimation(0);
				}
				// The processed command is removed. A wait that has not finished breaks the loop
				// earlier, so it stays.
				if (entries.size() > 0) {
					entries.removeElementAt(0);
				}
			}

		}
		// Confetti falls 1 to 2 pixels per tick, less near the ends of its 60-step phase. Its
		// frame parity follows the phase half, it sways left and right, and it is removed below y
		// 152. The loop runs backward so removals do not skip entries.
		if (markers != null) {
			for (int i = markers.size() - 1; i >= 0; i--) {
				int li[] = (int[]) markers.elementAt(i);
				li[1] += MathUtils.randomInt(2) + 1;
				if (li[3] % 30 < 4 || 26 < li[3] % 30) {
					li[1]--;
				}
				li[3] = (li[3] + 1 + MathUtils.randomInt(5)) % 60;
				if (li[3] < 30) {
					li[2] = li[2] / 2 * 2;
				}
				if (li[3] >= 30) {
					li[2] = li[2] / 2 * 2 + 1;
				}
				if (10 < li[3] && li[3] < 20) {
					li[0]++;
				}
				if (30 < li[3] && li[3] < 50) {
					li[0]--;
				}
				if (li[1] > 152) {
					markers.removeElementAt(i);
				}
			}

		}
		// In step 2 of a magazine win, fanfare clip 12 starts once, after clip 21 has left state
		// 2.
		if (!alertShown && phase2 == 2
				&& awardResults[awardIndex][1] >= 1000
				&& gameData.clips[21].getState() != 2) {
			gameData.playSound(12);
			alertShown = true;
		}
		// Outside a magazine win in step 2, clip 12 is stopped whenever it is not in state 2.
		if (gameData.clips[12].getState() != 2
				&& (phase2 != 2 || awardResults[awardIndex][1] < 1000)) {
			SoundPlayer.stop(gameData.clips[12]);
		}
		// Sliding in moves 5 pixels per tick toward x 120, from either side, and then holds.
		if (animState2[0] == 0) {
			if (animState2[1] < 120) {
				animState2[1] = Game.min(animState2[1] + 5, 120);
			} else if (animState2[1] > 120) {
				animState2[1] = Game.max(animState2[1] - 5, 120);
			}
			animState2[3]++;
			if (animState2[1] == 120) {
				animState2[0] = 1;
				animState2[3] = 0;
			}
		} else if (animState2[0] == 1) {
			// Animation 31 is used for missions with a negative category and 25 otherwise. Its
			// frame count decides when the holding pose has played out.
			int k = gameData.missions[awardResults[awardIndex][0]].category < 0 ? 31 : 25;
			animState2[3]++;
			boolean flag = true;
			if (phase2 != 2 || awardResults[awardIndex][1] < 1000) {
				flag = false;
			}
			boolean slideOut = !flag;
			// Holding ends at once unless step 2 is showing a magazine win. In that case it lasts
			// until the script is within 40 of its total and the current 25-tick pose has passed
			// its last frame.
			if (flag && phase2 == 2 && cursorX - 40 <= cursorY
					&& (animState2[3] - 5) % 25 / 3 > gameData.awardSprites.animations[k]
							.getFrameCount() - 1) {
				slideOut = true;
			}
			if (slideOut) {
				animState2[3] = 0;
				animState2[0] = 2;
			}
		} else if (animState2[0] == 2) {
			animState2[3]++;
			// Sliding out moves 5 pixels per tick in the stored direction. The presenter is hidden
			// once x reaches -30 or 270.
			if (animState2[4] == 1) {
				animState2[1] += 5;
			} else if (animState2[4] == -1) {
				animState2[1] -= 5;
			}
			if (animState2[1] <= -30 || 270 <= animState2[1]) {
				animState2[0] = -1;
				animState2[3] = 0;
			}
		}
		return true;
	}

	/**
	 * Returns the value behind a setting id, mirroring applySetting(). The upper 16 bits pick the
	 * field, and unknown ids go to BaseScene with those bits only.
	 */
	@Override
	public final int readSetting(int id, int arg) {
		switch (id & 0xffff0000) {
		case 983040:
			arg = tab;
			break;

		case 786432:
			// Packs column and row into a short, the form applySetting() unpacks.
			arg = BitUtil.toShort((byte) selectedCell[0],
					(byte) selectedCell[1]);
			break;

		case 262144:
			arg = gameData.record.ints[26];
			break;

		case 917504:
			arg = enabled ? 1 : 0;
			break;

		default:
			arg = super.readSetting(id & 0xffff0000, arg);
			break;
		}
		return arg;
	}

	/**
	 * Lists the magazines in this ceremony's window. price encodes year * 1000 + month * 10 + day.
	 * A magazine counts when it came out in months 0 or 1 of the current year, or in month 2 or
	 * later of the previous year. Example: in year 5, year-5 months 0 to 1 and year-4 months 2 to
	 * 11 qualify.
	 */
	private Vector collectVisibleItems() {
		Vector<Magazine> items = new Vector<Magazine>();
		for (int i = 0; i < gameData.magazines.size(); i++) {
			Magazine magazine = (Magazine) gameData.magazines.elementAt(i);
			int price = magazine.price / 1000;
			int remainder = magazine.price % 1000 / 10;
			if ((price == gameData.record.ints[0] && remainder < 2)
					|| (price == gameData.record.ints[0] - 1 && 2 <= remainder)) {
				items.addElement(magazine);
			}
		}
		return items;
	}

	/**
	 * Decides every award of the ceremony. It returns one row per open mission: {category,
	 * result}, where the result is -99 for a cancelled repeatable mission, 1000 plus a magazine
	 * index for a magazine winner, or a random notice index. Candidate magazines are matched to
	 * missions by score thresholds and priority, and each magazine wins at most one award.
	 */
	private int[][] buildSlotLayout() {
		// Test mode adds a placeholder magazine when there are none.
		if (testMode && gameData.magazines.size() == 0) {
			Magazine magazine = new Magazine().reset();
			magazine.issueNumber = gameData.record.ints[24] + 1;
			magazine.start(0, 0, 0);
			magazine.note = "\u30c6\u30b9\u30c8";
			magazine.setType(0);
			gameData.magazines.addElement(magazine);
		}
		Vector<Mission> missionVec = new Vector<Mission>();
		for (int i = 0; i < gameData.missions.length; i++) {
			Mission mission = gameData.missions[i];
			// Categories 2, 3 and 4 are left out once record.ints[85], [86] or [87] marks their
			// organizer as gone. advanceMessage() sets these marks.
			if ((mission.category == 2 && gameData.record.ints[85] == 1)
					|| (mission.category == 3 && gameData.record.ints[86] == 1)
					|| (mission.category == 4 && gameData.record.ints[87] == 1)) {
				continue;
			}
			if (mission.state == 1) {
				missionVec.addElement(mission);
			}
		}
		// Each mission's pending list restarts empty. It collects the magazines that meet its
		// threshold.
		Mission[] missions = new Mission[missionVec.size()];
		for (int i = 0; i < missions.length; i++) {
			missions[i] = missionVec.elementAt(i);
			missions[i].pending = new Vector();
		}
		// Same window as collectVisibleItems(). Each magazine's history collects the missions it
		// qualifies for.
		Vector<Magazine> eligibleMag = new Vector<Magazine>();
		for (int i = 0; i < gameData.magazines.size(); i++) {
			Magazine s = (Magazine) gameData.magazines.elementAt(i);
			int year = s.price / 1000;
			int month = s.price % 1000 / 10;
			if ((year == gameData.record.ints[0] && month < 2)
					|| (year == gameData.record.ints[0] - 1 && 2 <= month)) {
				eligibleMag.addElement(s);
			}
		}
		Magazine[] magazineArr = new Magazine[eligibleMag.size()];
		for (int i = 0; i < magazineArr.length; i++) {
			magazineArr[i] = eligibleMag.elementAt(i);
			magazineArr[i].history = new Vector();
		}
		for (int i = 0; i < missions.length; i++) {
			Mission mission = missions[i];
			// Repeatable missions take no candidates; they are reported as cancelled below.
			if (mission.repeatable) {
				continue;
			}
			for (int k = 0; k < magazineArr.length; k++) {
				boolean flag = false;
				Magazine magazine = magazineArr[k];
				// A magazine qualifies only if its topic is open to the mission's category.
				if (gameData.facilities2[magazine.topicIndex].unlocked[mission.category]) {
					Rank genres = gameData.ranks[magazine.genreIndex];
					Stage ages = gameData.stages[magazine.authorIndex];
					int popularity = magazine.scores[2];
					int taste = magazine.scores[0];
					int originality = magazine.scores[1];
					int accuracy = magazine.scores[3];
					int tier = magazine.tier;
					boolean topTier = tier == 3 || tier == 4;
					// Thresholds rise with the category. For example, category 0 needs taste 50
					// and popularity 30, and category 4 needs popularity 120 plus taste or
					// originality of 100.
					if (mission.category == 0) {
						flag = taste >= 50 && popularity >= 30;
					} else if (mission.category == 1) {
						flag = originality >= 80 && popularity >= 30;
					} else if (mission.category == 2) {
						flag = popularity >= 80
								&& (taste >= 60 || originality >= 60);
					} else if (mission.category == 3) {
						flag = popularity >= 100
								&& (taste >= 80 || originality >= 80);
					} else if (mission.category == 4) {
						flag = popularity >= 120
								&& (taste >= 100 || originality >= 100);
					} else if (mission.category == 6) {
						// Category 6: accuracy 50 or more always qualifies. For 45 to 49 it fails
						// only when a 5-in-100 roll and a 2-in-3 roll both hit (about 3 percent).
						// For 30 to 44 it qualifies one time in three. Below 30 it never does.
						flag = !(accuracy < 50
								&& (accuracy < 45 || MathUtils
										.randomInt(100) >= 95)
								&& (accuracy < 30 || MathUtils.randomInt(3) != 0));
					} else if (mission.category == 5) {
						flag = popularity >= 140
								&& (taste >= 120 || originality >= 120)
								&& accuracy < 30;
					} else if (mission.category == 7) {
						// Category 7 needs a top tier (3 or 4), 180 in popularity, taste and
						// originality, and accuracy below 10.
						flag = topTier && popularity >= 180 && taste >= 180
								&& originality >= 180 && accuracy < 10;
					}
				}
				if (flag) {
					mission.pending.addElement(magazine);
					magazine.history.addElement(mission);
				}
			}

		}
		Magazine missionMags[] = new Magazine[missions.length];
		// Missions are filled from the last to the first.
		for (int i = missions.length - 1; i >= 0; i--) {
			Mission mission = missions[i];
			if (mission.pending.size() != 0 && missionMags[i] == null) {
				int priorities[] = new int[mission.pending.size()];
				for (int k = 0; k < mission.pending.size(); k++) {
					Magazine candidate = (Magazine) mission.pending.elementAt(k);
					int popularity = candidate.scores[2];
					int taste = candidate.scores[0];
					int originality = candidate.scores[1];
					int accuracy = candidate.scores[3];
					// The priority mixes the scores that the category's threshold uses, for
					// example taste + popularity for category 0. Categories with no case get 0.
					int priority = accuracy;
					if (mission.category == 0) {
						priority = taste + popularity;
					} else if (mission.category == 1) {
						priority = originality + popularity;
					} else if (mission.category == 2) {
						priority = (taste <= originality ? originality : taste)
								+ popularity;
					} else if (mission.category == 3) {
						priority = popularity
								+ (taste <= originality ? originality : taste);
					} else if (mission.category == 4) {
						priority = popularity
								+ (taste <= originality ? originality : taste);
					} else if (mission.category == 6) {
						priority = accuracy;
					} else if (mission.category == 5) {
						priority = popularity
								+ (taste <= originality ? originality : taste);
					} else if (mission.category == 7) {
						priority = popularity + taste + originality;
					} else {
						priority = 0;
					}
					priorities[k] = priority;
				}

				// A bubble sort puts priorities in ascending order and keeps the pending list in
				// the same order. The loop below takes the first element.
				for (int k = 0; k < priorities.length - 1; k++) {
					for (int j = priorities.length - 1; j > k; j--) {
						if (priorities[j - 1] > priorities[j]) {
							MathUtils.swap(priorities, j - 1, j);
							MathUtils.swapElements(mission.pending, j - 1, j);
						}
					}

				}

				while (mission.pending.size() > 0
						&& missionMags[i] == null) {
					Magazine magazine = (Magazine) mission.pending
							.firstElement();
					boolean flag = true;
					Mission mission1 = mission;
					// If the mission has been won before, the magazine goes instead to another
					// mission in its history. That mission must have flag 2, no progress yet and
					// this magazine as its only candidate.
					if (mission.progress > 0) {
						int historyIndex = 0;
						do {
							if (historyIndex >= magazine.history.size()) {
								break;
							}
							mission1 = (Mission) magazine.history
									.elementAt(historyIndex);
							int missionIndex = MathUtils.indexOf(missions, mission1);
							if (mission1.hasFlag(2)
									&& mission1.progress == 0
									&& mission1.pending.size() == 1
									&& missions[missionIndex] == null) {
								flag = false;
								break;
							}
							historyIndex++;
						} while (true);
					}
					if (flag) {
						mission1 = mission;
					}
					// Records the assignment, then unlinks the magazine from every mission and
					// unlinks the receiving mission from every magazine, so neither is used again.
					missionMags[MathUtils.indexOf(missions, mission1)] = magazine;
					for (int j = 0; j < magazine.history.size(); j++) {
						((Mission) magazine.history.elementAt(j)).pending
								.removeElement(magazine);
					}

					magazine.history.removeAllElements();
					for (int j = 0; j < mission1.pending.size(); j++) {
						Magazine magazine1 = (Magazine) mission1.pending
								.elementAt(j);
						magazine1.history.removeElement(mission1);
					}

					mission1.pending.removeAllElements();
				}

			}
		}

		// usedCard keeps the random notice picks distinct within one ceremony.
		boolean usedCard[] = new boolean[gameData.notices.length];
		int result[][] = new int[missions.length][2];
		for (int i = 0; i < result.length; i++) {
			Mission mission = missions[i];
			result[i][0] = mission.category;
			result[i][1] = -1;
			// -99 marks a cancelled award. advanceMessage() announces it and blocks the category.
			if (mission.repeatable) {
				result[i][1] = -99;
			} else {
				Magazine magazine = missionMags[i];
				if (magazine != null) {
					result[i][1] = 1000 + gameData.magazines.indexOf(magazine);
				} else {
					// Draws random notices until one is unused and enabled for the category. At
					// least one such notice must exist, or this loop does not end.
					do {
						if (result[i][1] != -1) {
							break;
						}
						int cardIndex = MathUtils.randomInt(usedCard.length);
						if (!usedCard[cardIndex]
								&& gameData.notices[cardIndex].enabledSlots[mission.category]) {
							result[i][1] = cardIndex;
							usedCard[cardIndex] = true;
						}
					} while (true);
				}
			}
		}

		// Test mode makes every award that is not cancelled go to magazine 0 (result 1000), then
		// switches itself off.
		if (testMode) {
			for (int i = 0; i < result.length; i++) {
				if (result[i][1] == -99) {
					continue;
				}
				result[i][1] = 1000;
			}

		}
		testMode = false;
		return result;
	}

	/**
	 * Switches mode2. It sets the soft keys, swaps sprite sets when entering or leaving the
	 * ceremony, and resets actionTimer. It applies per-state setup: scroll reset for 0; cursor,
	 * graph scale and first-visit messages for 1 and 3; the music for 5. On entering 5 it starts
	 * the run() watcher.
	 */
	public final void setState(int newMode) {
		// The labels are taken from the new state's row of slotRects before mode2 changes.
		playSlotSound(newMode);
		// Entering the ceremony releases the base sprite set and loads set 5. Leaving it reverses
		// this with set 12. Load errors are ignored.
		if (mode2 != 5 && newMode == 5) {
			if (gameData.baseImages != null) {
				gameData.baseImages.release();
			}
			gameData.baseImages = null;
			if (gameData.altImages == null) {
				gameData.altImages = new SpriteSet();
				try {
					gameData.altImages.load(PaletteFactory.create(1, 5));
				} catch (Exception exception) {
				}
			}
		}
		if (mode2 == 5 && newMode != 5) {
			if (gameData.altImages != null) {
				gameData.altImages.release();
			}
			gameData.altImages = null;
			if (gameData.baseImages == null) {
				gameData.baseImages = new SpriteSet();
				try {
					gameData.baseImages.load(PaletteFactory.create(1, 12));
				} catch (Exception exception) {
				}
			}
		}
		actionTimer = 0;
		// bonusCount2 records whether 3 or 4 was entered from 1 (value 1) or elsewhere (0).
		// handleInput() returns there on Back.
		if (newMode == 3 || newMode == 4) {
			bonusCount2 = 0;
			if (mode2 == 1) {
				bonusCount2 = mode2;
			}
		}
		if (newMode == 0) {
			resetBounds();
		} else if (newMode == 1 || newMode == 3) {
			selectedCell[1] = selectedCell[0] = 0;
			updateAverage();
			// The first time state 3 is entered, messages 222 and 313 are shown. tick() also sets
			// those flags once the panel is fully open.
			if (!gameData.hasFlag(222) && newMode == 3) {
				try {
					gameData.showMessage(222);
					gameData.showMessage(313);
				} catch (Exception exception) {
				}
			}
		} else if (newMode == 5) {
			gameData.clips[2].setPosition(0);
			gameData.playSound(2);
		}
		// A menu still waiting in pendingRequest is dropped, so tick() does not act on it after
		// the state change.
		pendingRequest = null;
		mode2 = newMode;
		// The award music (slot 2) is watched on its own thread while mode 5 lasts; run() clears
		// loaderThread when it ends.
		if (newMode == 5 && loaderThread == null) {
			loaderThread = new Thread(this);
			loaderThread.start();
		}
	}

	/**
	 * Starts a fade to black. execute() switches to nextState when it is complete and fades back,
	 * and both soft keys show label 0 meanwhile.
	 */
	private void startAnimation(int nextState) {
		this.animState = 1;
		this.animStep = 0;
		this.nextState = nextState;
		this.show(Game.labels[0], Game.labels[0]);
	}

	/**
	 * Sets the soft-key labels for a state from slotRects. Nothing is changed while a fade runs or
	 * the keys are locked.
	 */
	private void playSlotSound(int stateId) {
		if (this.animState != -1 || this.softKeysLocked) {
			return;
		}

		int[] rect = slotRects[stateId];
		if (rect == null) {
			return;
		}

		int x = rect[0];
		int y = rect[1];
		// In states 3 and 4 the first soft key is replaced with label 0, depending on which row
		// (tab) is selected.
		if (stateId == 3 && this.tab == 0) {
			x = 0;
		}

		// With altSoftKeys set, tab 1 in states 3 and 4 also shows label 0 on the first key.
		if (this.altSoftKeys && (stateId == 4 || stateId == 3) && this.tab == 1) {
			x = 0;
		}

		String nBatch = Game.labels[x];
		String nMask = Game.labels[y];
		this.show(nBatch, nMask);
	}

	/**
	 * Queues a {0, step} command. updateTick() turns it into advanceMessage(step), which chains
	 * the ceremony steps.
	 */
	private void addDelay(int time) {
		this.entries.addElement(new Object[] {new int[] {0, time}});
	}

	/**
	 * Switches the exploration phase in gameData.mode and restarts its timer. tickEvents()
	 * branches on both.
	 */
	private void setMode(int value) {
		gameData.mode = value;
		gameData.timer = 0;
		if (value == 7) {
			this.cachedTiles = null;
		}

	}

	/**
	 * Sets every party member (kind 3) to the given state and restarts its frame counter.
	 * drawField() and tickEvents() read that state from object[6].
	 */
	private void markPending(int bucketId) {
		for(int i = 0; i < gameData.objectList.size(); ++i) {
			int[] entry = (int[])gameData.objectList.elementAt(i);
			int facultyId = entry[0];
			if (facultyId == 3) {
				entry[6] = bucketId;
				entry[5] = 0;
			}
		}

	}

	/**
	 * Enters a ceremony step and queues its lines. It then sums the queue's length into cursorX,
	 * which updateTick() uses for timing. Step 0 queues the opening and then step 1. Step 1
	 * announces the next award. Step 2 names the winner and queues step 1 again, or step 3 after
	 * the last award. Step 3 closes with the settle command.
	 */
	private void advanceMessage(int step) {
		this.phase2 = step;
		this.blinkTick = 0;
		int id;
		if (step == 0) {
			this.addMessage(this.formatLabelPadded("<0>\u3078\u3088\u3046\u3053\u305d\u3002\n\u4eca\u5e74\u3082\u5353\u8d8a\u3057\u305f\u8a18\u4e8b\u304c\u96c6\u307e\u308a\u307e\u3057\u305f\n\u3055\u3042\u3001\u65e9\u901f\u767a\u8868\u3057\u3066\u3044\u304d\u307e\u3057\u3087\u3046!!", "\u5168\u56fd\uff80\uff73\uff9d\u8a8c\uff76\uff6f\uff8c\uff9f"), 40);
			// Queues step 1 after the opening line.
			this.addDelay(1);
		} else {
			Mission cellAward;
			String s;
			if (step == 1) {
				// awardIndex has to start at -1 so the first step-1 call reads awardResults[0]; each
				// step-1 call moves it on by one, so it must not be called past awardResults.length -
				// 1.
				++this.awardIndex;
				this.title2 = "";
				this.nextKey = "";
				this.alarmPlayed = false;
				this.pendingCount = 0;
				cellAward = gameData.missions[this.awardResults[this.awardIndex][0]];
				id = this.awardResults[this.awardIndex][1];
				// The opening word of the line depends on whether this is the first award, the
				// last one or one in between.
				if (this.awardIndex == 0) {
					s = getLabel("\u307e\u305a\u306f");
				} else if (this.awardIndex == this.awardResults.length - 1) {
					s = getLabel("\u305d\u3057\u3066");
				} else {
					s = getLabel("\u7d9a\u304d\u307e\u3057\u3066");
				}

				// Each category has its own announcement. A category-7 award gets three lines.
				if (cellAward.category == 0) {
					this.addMessage(this.formatLabelPadded("<0>\uff7d\uff83\uff77\u306a\u6587\u7ae0\u306e\u8a18\u4e8b\u306b\u8d08\u3089\u308c\u308b\n\u8cde\u91d1<1>\u306e<co=60,100,200><2></co>\u3067\u3059\u2026!!", s + "\t" + formatTenThousand(cellAward.rewardGold, true) + "\t" + cellAward.name), 40);
				} else if (cellAward.category == 1) {
					this.addMessage(this.formatLabelPadded("<0>\u8cde\u91d1<1>\u306e<co=60,100,200><2></co>\u306f\u2026", s + "\t" + formatTenThousand(cellAward.rewardGold, true) + "\t" + cellAward.name), 40);
				} else if (cellAward.category == 5) {
					this.addMessage(this.formatLabelPadded("\u6b21\u306f\u8cde\u91d1<0>\u306e<co=60,100,200><1></co>\u3067\u3059\u2026", formatTenThousand(cellAward.rewardGold, true) + "\t" + cellAward.name), 40);
				} else if (cellAward.category == 6) {
					this.addMessage(this.formatLabelPadded("\u3055\u3066\u6700\u5f8c\u306e\uff78\uff9e\uff97\uff9d\uff8c\uff9f\uff98\u767a\u8868\u306e\u524d\u306b\u3001\n\u7f70\u91d1<0>\u306e<co=60,100,200><1></co>\u306e\u767a\u8868\u3067\u3059", formatTenThousand(-cellAward.rewardGold, true) + "\t" + cellAward.name), 40);
				} else if (cellAward.category == 7) {
					this.addMessage(this.formatLabelPadded("\u3055\u3066!!\u3044\u3088\u3044\u3088<co=60,100,200><0></co>\u306e\u767a\u8868\u3067\u3059!!", cellAward.name), 40);
					this.addMessage(this.formatLabelPadded("\u4eca\u5e74\u306e<0><1>\u306f\u2026", "\u5168\u56fd\uff80\uff73\uff9d\u8a8c\uff76\uff6f\uff8c\uff9f\t" + cellAward.name), 40);
					this.addMessage(getLabel("\u306a\u3093\u3068\u2026\u2026"), 40);
				} else if (id == -99) {
					this.addMessage(this.formatLabelPadded("<0><co=60,100,200><1></co>\u306e\u767a\u8868\u3068\u884c\u304d\u305f\u3044\u6240\u3067\u3059\u304c\u2026\n\u4e3b\u50ac\u306e<co=60,100,200><2></co>\u304c\u89e3\u6563\u3057\u305f\u70ba\u3001\n\u5ec3\u6b62\u3068\u306a\u308a\u307e\u3057\u305f\u3002", s + "\t" + cellAward.name + "\t" + gameData.partners[cellAward.organizer].name), 40);
					// A cancelled award has no winner, so the next award follows directly.
					this.addDelay(1);
					if (cellAward.category == 2) {
						gameData.record.ints[85] = 1;
					}

					if (cellAward.category == 3) {
						gameData.record.ints[86] = 1;
					}

					if (cellAward.category == 4) {
						gameData.record.ints[87] = 1;
					}
				} else {
					this.addMessage(this.formatLabelPadded("<0><1>\u306b\u3088\u308b<co=60,100,200><2></co>\u3002\u53d7\u8cde\u3057\u305f\u8a18\u4e8b\u306f\u2026\u2026", s + "\t" + gameData.partners[cellAward.organizer].name + "\t" + cellAward.name), 40);
				}
			} else if (step == 2) {
				cellAward = gameData.missions[this.awardResults[this.awardIndex][0]];
				id = this.awardResults[this.awardIndex][1];
				this.alarmPlayed = false;
				// Ids below 1000 index gameData.notices; 1000 and above point to
				// gameData.magazines at id - 1000. The winner is removed from its candidate list
				// so it cannot be drawn again.
				if (id < 1000) {
					Notice article = gameData.notices[id];
					this.title2 = article.name;
					this.nextKey = article.body;
					this.actionQueue.removeElement(article);
				} else {
					Magazine mzn = (Magazine)gameData.magazines.elementAt(id - 1000);
					this.title2 = mzn.title;
					this.nextKey = gameData.record.strings[0];
					this.candidateList.removeElement(mzn);
				}

				this.addMessage(this.formatLabelPadded("<0>\u306e\u3001\n\u300e<co=60,100,200><1></co>\u300f\u304c\u53d7\u8cde\u3057\u307e\u3057\u305f!!", this.nextKey + "\t" + this.title2), 60);
				// A negative reward adds a warning line.
				if (cellAward.rewardGold < 0) {
					this.addMessage(getLabel("\u4e8c\u5ea6\u3068\u53d7\u8cde\u3057\u306a\u3044\u3088\u3046\u52aa\u529b\u3057\u3066\u4e0b\u3055\u3044"), 60);
				}

				// A positive magazine prize adds a congratulation. A first win with limits
				// announces a secondary prize, and tick() grants it.
				if (id >= 1000 && cellAward.rewardGold > 0) {
					if (cellAward.category == 7) {
						this.addMessage(this.formatLabelPadded("\u307f\u3054\u3068\u8cde\u91d1<0>\u3082\u7372\u5f97\u3057\u307e\u3057\u305f!!", formatTenThousand(cellAward.rewardGold, true)), 60);
					} else if (cellAward.limits.length > 0 && !cellAward.finished) {
						this.addMessage(getLabel("\u4eca\u56de\u306f\u7279\u5225\u306b\u526f\u8cde\u3082\u8d08\u3089\u308c\u307e\u3059\u3002\n\u304a\u3081\u3067\u3068\u3046!!"), 60);
					} else {
						this.addMessage(this.formatLabelPadded("<0>\u7de8\u96c6\u90e8\u306b\n\u5927\u304d\u306a\u62cd\u624b\u3092!!", this.nextKey), 60);
					}
				}

				// After the last award, step 3 closes the ceremony; otherwise the next award is
				// announced.
				if (this.awardIndex == this.awardResults.length - 1) {
					this.addDelay(3);
				} else {
					this.addDelay(1);
				}
			} else if (step == 3) {
				this.addMessage(getLabel("\u4eca\u5e74\u53d7\u8cde\u3057\u305f\u4f1a\u793e\u3082\u305d\u3046\u3067\u306a\u3044\u4f1a\u793e\u3082\u307e\u305f\u6765\u5e74\u3092\u76ee\u6307\u3057\u3066\u9811\u5f35\u3063\u3066\u304f\u3060\u3055\u3044\u3002"), 40);
				this.addMessage(getLabel("\u4ee5\u4e0a\u3067\u6388\u8cde\u5f0f\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002\n\u3055\u3088\u3046\u306a\u3089"), 40);
				// The settle command makes updateTick() tally the results and fade out.
				this.entries.addElement(new Object[] {new int[] {3}});
			}
		}

		// Restarts the timing for the new queue.
		this.cursorX = 0;
		this.cursorY = 0;

		// add up how long the queued messages and pauses take to play
		for(int i = 0; i < this.entries.size(); ++i) {
			Object[] action = (Object[])this.entries.elementAt(i);
			int[] cmd = (int[])action[0];
			// A line's length is len * 1000 / speed plus its hold, and lines beyond 27 add a
			// quarter each. Example: 30 characters at 15 per second with hold 40 give 2040.
			if (cmd[0] == 1) {
				String text = (String)action[1];
				int extra = cmd[2];
				int duration;
				if (text == null) {
					duration = 0;
				} else {
					// A scratch box with labelView's speed and size measures the line count
					// without changing what is on screen.
					TextBox box = new TextBox();
					box.setCharsPerSecond(this.labelView.getCharsPerSecond());
					box.setSize(this.labelView.getWidth(), this.labelView.getHeight());
					box.setAlign(3);
					box.layout();
					duration = text.length() * 1000 / box.getCharsPerSecond() + 0;
					if (extra != -1) {
						duration += extra;
					}

					box.setText(text);
					int lines = box.getLineCount();
					if (lines > 27) {
						lines -= 27;
						duration += lines / 4;
					}
				}

				this.cursorX += duration;
			} else if (cmd[0] == 2) {
				this.cursorX += cmd[1];
			}
		}

		// For a real award in step 1, the last queued line is held for 1000, so it stays up while
		// the roulette plays. The total above was summed before this change.
		if (step != 1 || this.awardResults[this.awardIndex][1] == -99) {
			return;
		}

		for(int i = this.entries.size() - 1; i >= 0; --i) {
			Object[] action = (Object[])this.entries.elementAt(i);
			int[] cmd = (int[])action[0];
			if (cmd[0] == 1) {
				cmd[2] = 1000;
				break;
			}
		}

	}

	/**
	 * Reads keys for the current mode2 and returns the result of any menu it chains to, or true.
	 * It also measures the time since the previous call, clamped to 0 to 1000 ms. Key masks:
	 * 131072 up, 524288 down, 65536 left, 262144 right, 1048576 select.
	 */
	private boolean handleInput() {
		boolean result = true;
		long currentTime = System.currentTimeMillis();
		this.elapsedTime = Game.clamp(currentTime - this.lastFrameTime, 0L, 1000L);
		this.lastFrameTime = currentTime;
		this.phase = 10100;
		// In mode2 0, up and down move the list row, left or right opens the panel (once flag 4 is
		// set), and select opens the chosen row's menu.
		if (this.mode2 == 0) {
			int[] choices = this.getChoices();
			boolean upPressed = false;
			boolean downPressed = false;
			if (this.uiManager.isKeyRepeated(131072)) {
				upPressed = true;
			}

			if (this.uiManager.isKeyRepeated(524288)) {
				downPressed = true;
			}

			int delta = downPressed ? 1 : (upPressed ? -1 : 0);
			// The row stays within the current list, so it cannot point past the last entry.
			this.gameData.record.ints[26] = Game.clamp(delta + this.gameData.record.ints[26], 0, choices.length - 1);
			if (this.uiManager.isKeyRepeated(65536) || this.uiManager.isKeyRepeated(262144)) {
				if (this.gameData.hasFlag(4)) {
					if (this.subMode == 0) {
						this.gameData.town.recalcBaseIncomes();
					}

					this.setState(1);
				}
			} else if (this.uiManager.isKeyPressed(1048576)) {
				this.subMode = 0;
				MenuScreen scene = null;
				int choice = this.getChoice();
				if (choice == 0) {
					scene = new MenuScreen(86);
				} else if (choice >= 100) {
					Magazine mzn = (Magazine)this.gameData.magazines.elementAt(choice % 100);
					int index = this.gameData.magazines.indexOf(mzn);
					if (index != -1) {
						scene = new MenuScreen(94);
						scene.itemIds = new int[] {index};
					}
				} else if (choice == 2 && this.gameData.isMagazineActive()) {
					scene = new MenuScreen(51);
				}

				if (scene != null) {
					return chainTo(scene);
				}
			}
		} else if (this.mode2 == 1 || this.mode2 == 3) {
			// The first time tab 1 is selected in state 3, message 359 is shown and that frame's
			// keys are ignored.
			if (this.mode2 == 3 && this.tab == 1 && !this.gameData.hasFlag(359)) {
				this.gameData.showMessage(359);
				return result;
			}

			int oldHeight = this.tab;
			// Up and down toggle between the two tabs; adding 2 keeps the modulo non-negative.
			if (this.uiManager.isKeyRepeated(131072)) {
				this.tab = (this.tab - 1 + 2) % 2;
			} else if (this.uiManager.isKeyRepeated(524288)) {
				this.tab = (this.tab + 1 + 2) % 2;
			}

			// Switching to tab 1 recalculates the incomes it displays.
			if (oldHeight != this.tab && this.tab == 1) {
				this.gameData.town.recalcBaseIncomes();
			}

			// Left or right closes the panel in state 1.
			if (this.mode2 == 1 && (this.uiManager.isKeyRepeated(65536) || this.uiManager.isKeyRepeated(262144))) {
				this.setState(0);
			} else if (this.uiManager.isKeyPressed(1048576)) {
				// Select on tab 0 goes from state 1 to 3, and from 3 to menu 62. On tab 1 it goes
				// from state 1 to 3 and from 3 to 4.
				if (this.tab == 0) {
					if (this.mode2 != 1) {
						return chainTo(new MenuScreen(62));
					}

					this.setState(3);
				} else if (this.mode2 == 1) {
					this.setState(3);
				} else {
					this.setState(4);
				}
			} else if (Game.isCommand(3)) {
				if (this.mode2 == 1) {
					this.setState(0);
				} else {
					if (this.mode2 == 3 && this.bonusCount2 == 0) {
						this.subMode = 0;
					}

					// Back from mode2 3 goes to the mode2 stored in bonusCount2, and subMode
					// is reset only when that target is 0.
					this.setState(this.bonusCount2);
				}
			} else if (Game.isCommand(37)) {
				// Command 37 opens menu 59.
				return chainTo(new MenuScreen(59));
			}
		} else if (this.mode2 == 2 || this.mode2 == 4) {
			int dy = 0;
			int dx = 0;
			if (this.uiManager.isKeyRepeated(65536)) {
				dx = -1;
			} else if (this.uiManager.isKeyRepeated(262144)) {
				dx = 1;
			} else if (this.uiManager.isKeyRepeated(131072)) {
				dy = -1;
			} else if (this.uiManager.isKeyRepeated(524288)) {
				dy = 1;
			}

			if (dx != 0 || dy != 0) {
				// Moving the cursor treats a shop as one block. computeStreaks() gives the
				// cursor's position inside its shop, so startIndex is the shop's first slot and
				// index its last (start + cost - 1).
				int index = selectedCell[1] * 10 + selectedCell[0];
				int[] bucketCounts = this.computeStreaks();
				int startIndex;
				// The grid holds 40 cells, but only slots below town.slots.length belong to the
				// town.
				if (index < bucketCounts.length) {
					startIndex = index - bucketCounts[index];
					if (this.gameData.town.slots[startIndex] != null) {
						index = this.gameData.town.slots[startIndex].getBuildingType().cost + startIndex - 1;
					}
				} else {
					startIndex = index;
				}

				int targetGridX = startIndex % 10;
				int targetGridY = startIndex / 10;
				int currentGridX = index % 10;
				int currentGridY = index / 10;
				int newGridX = selectedCell[0];
				int newGridY = selectedCell[1];
				// Right moves past the shop's last slot on that slot's row. Left moves before its
				// first slot. Up and down move from the first slot's row. Columns wrap within 10
				// and rows within 4. Example: a 3-slot shop at 12 to 14 with the cursor on 13
				// gives right to (5, 1), left to (1, 1) and down to (2, 2).
				if (dx > 0) {
					targetGridX = (currentGridX + 1) % 10;
				} else if (dx < 0) {
					targetGridX = (targetGridX - 1 + 10) % 10;
					currentGridY = targetGridY;
				} else if (dy > 0) {
					currentGridY = (targetGridY + 1) % 4;
				} else if (dy < 0) {
					currentGridY = (targetGridY - 1 + 4) % 4;
				} else {
					currentGridY = newGridY;
					targetGridX = newGridX;
				}

				selectedCell[0] = targetGridX;
				selectedCell[1] = currentGridY;
			}

			if (this.uiManager.isKeyPressed(1048576)) {
				int index = selectedCell[1] * 10 + selectedCell[0];
				if (index < this.gameData.town.slots.length) {
					Building2 buildingAtSlot = this.gameData.town.slots[index];
					if (buildingAtSlot == null) {
						// An empty slot opens the build menu 57 while fewer commercial builds are
						// running than Town.countCategory() allows. Otherwise a message shows that
						// limit.
						if (Town.countCategory() > this.gameData.town.countCommercial()) {
							MenuScreen menu = new MenuScreen(57);
							menu.mode = 1;
							menu.param = selectedCell[1] * 10 + selectedCell[0];
							return chainTo(menu);
						}

						return startScene(formatLabel("\u540c\u6642\u306b\u5de5\u4e8b\u51fa\u6765\u308b\u306e\u306f\n\u6700\u5927<0>\u4ef6\u307e\u3067\u3067\u3059", Town.countCategory()));
					}

					// An occupied slot lists each building once, in slot order, and opens menu 60
					// at this one. tick() moves the cursor to whatever the player picks there.
					Vector states = new Vector();
					int selIndex = 0;
					Building2 cur = null;

					for(int i = 0; i < this.gameData.town.slots.length; ++i) {
						Building2 b = this.gameData.town.slots[i];
						if (b != null && cur != b) {
							states.addElement(new Integer(this.gameData.town.facilities.indexOf(b)));
							if (buildingAtSlot == b) {
								selIndex = states.size() - 1;
							}
						}

						cur = b;
					}

					this.pendingRequest = new MenuScreen(60);
					this.pendingRequest.itemIds = MathUtils.toIntArray(states);
					this.pendingRequest.selectedRow = selIndex;
					this.pendingRequest.mode = 1;
					this.pendingRequest.param = selectedCell[1] * 10 + selectedCell[0];
					return chainTo(this.pendingRequest);
				}
			} else if (Game.isCommand(3)) {
				if (this.mode2 == 2) {
					this.setState(1);
				} else {
					this.setState(3);
				}
			} else if (Game.isCommand(37)) {
				return chainTo(new MenuScreen(59));
			}
		}

		// Refreshes the soft keys every input pass, so they follow state and tab changes.
		this.phase = 10205;
		this.playSlotSound(this.mode2);
		this.phase = 10206;
		return result;
	}

	/**
	 * Redraws the date HUD into the background image: the year, month and day counters shown
	 * one-based, and the season icon. When a season slide is running, the old icon slides out
	 * below the new one over 15 frames. The drawn values are kept in the cached fields.
	 */
	private void drawSelectionHud() {
		int[] sRoot = this.gameData.record.ints;
		long[] sNata = this.gameData.record.longs;
		Game.seasonOf(sRoot[1]);
		if (this.cachedSlot == sRoot[0] && this.cachedCount0 == sRoot[1] && this.cachedCount1 == sRoot[2] && this.lastTickTime == sNata[0] && this.seasonAnimFrame == Integer.MAX_VALUE) {
			int season = this.cachedCount2;
		}

		// Draws into the background image. render2() copies that image to the screen.
		Graphics g = this.uiManager.getGraphics(this.gameData.backgroundImage);
		Image sRes = this.gameData.hudSprites.images[this.gameData.hudSprites.animations[1].getFrame(0, 0)[1]];
		this.gameData.hudSprites.draw(g, 0.0F, 0.0F, 1);
		this.gameData.hudSprites.draw(g, 50.0F, 8.0F, 0, 0);
		this.gameData.hudSprites.draw(g, 85.0F, 8.0F, 0, 1);
		this.gameData.hudSprites.draw(g, 115.0F, 8.0F, 0, 2);
		g.drawRegion(sRes, 25.0F, 1.0F, 25, 1, 25, 21);
		// Counters are stored zero-based and shown one higher.
		this.gameData.drawNumber(g, 29, "", this.gameData.record.ints[0] + 1, "", 48, 6, 0, 4);
		this.cachedSlot = this.gameData.record.ints[0];
		g.drawRegion(sRes, 61.0F, 1.0F, 61, 1, 24, 21);
		this.gameData.drawNumber(g, 29, "", this.gameData.record.ints[1] + 1, "", 83, 6, 0, 4);
		this.cachedCount0 = this.gameData.record.ints[1];
		g.drawRegion(sRes, 95.0F, 1.0F, 95, 1, 20, 21);
		this.gameData.drawNumber(g, 29, "", this.gameData.record.ints[2] + 1, "", 113, 6, 0, 4);
		this.cachedCount1 = this.gameData.record.ints[2];
		// With no slide running, the current season icon is drawn and its value cached.
		if (this.seasonAnimFrame == Integer.MAX_VALUE) {
			int season = Game.seasonOf(this.gameData.record.ints[1]);
			this.gameData.hudSprites.draw(g, 0.0F, 1.0F, 3, season);
			this.cachedCount2 = season;
		} else {
			// slide the previous season's icon out while the new one comes in
			int[] nPhaseIds = this.prevAligns;
			nPhaseIds[0] = Game.seasonOf(this.gameData.record.ints[1]);
			// Adding 4 keeps the previous season in 0 to 3 when the current one is 0.
			nPhaseIds[1] = (nPhaseIds[0] - 1 + 4) % 4;
			g.setClip(1.0F, 2.0F, 240.0F, 18.0F);
			++this.seasonAnimFrame;
			// The offset eases from 1 to 19 over 15 frames. The new icon enters from 18 pixels
			// above as the old one leaves.
			int offset = Tween.interpolate(0, 18, 15, this.seasonAnimFrame, 50) + 1;
			this.gameData.hudSprites.draw(g, 0.0F, offset - 18, 3, nPhaseIds[0]);
			this.gameData.hudSprites.draw(g, 0.0F, offset, 3, nPhaseIds[1]);
			if (this.seasonAnimFrame >= 15) {
				this.seasonAnimFrame = Integer.MAX_VALUE;
			}

			g.resetClip();
			// -1 makes the next comparison see the season as changed.
			this.cachedCount2 = -1;
		}

		// Stores the funds value drawn, so it can be compared with record.longs[0] later.
		this.lastTickTime = this.gameData.record.longs[0];
	}

	/**
	 * Builds the bottom list's row ids. Row 0 always comes first; then 100 + i for each of the
	 * first three magazines whose phase is not 0 or 2; then 2 for a magazine in production; then 3
	 * while an exploration is beyond modes 0 and 1.
	 */
	private int[] getChoices() {
		int[] itemCnv = menuChoiceBuffer;
		itemCnv[0] = 0;
		int index = 1;

		for(int i = 0; i < this.gameData.magazines.size() && i < 3; ++i) {
			Magazine mzn = (Magazine)this.gameData.magazines.elementAt(i);
			if (mzn.phase != 0 && mzn.phase != 2) {
				itemCnv[index++] = i + 100;
			}
		}

		Magazine mz = this.gameData.magazine;
		if (mz != null && mz.phase == 1) {
			int mzPhase = mz.phase;
			int m = mz.layout;
			if (mzPhase == 1 || mzPhase == 2 || m == 1 || m == 2) {
				itemCnv[index++] = 2;
			}
		}

		// The exploration row appears only while gameData.mode is past its first two modes.
		int m = this.gameData.mode;
		if (m != 1 && m != 0) {
			itemCnv[index++] = 3;
		}

		// The list holds at most 1 + 3 + 1 + 1 = 6 ids, so index stays below 10 and fits
		// menuChoiceCache. The returned array is shared per length and is overwritten by the next call
		// that yields the same length, so callers must not keep it.
		if (menuChoiceCache[index] == null) {
			menuChoiceCache[index] = new int[index];
		}

		System.arraycopy(itemCnv, 0, menuChoiceCache[index], 0, index);
		return menuChoiceCache[index];
	}

	/**
	 * Redraws the back and front map layers into the background image when the scroll has moved,
	 * centred vertically on a 240-pixel layout. It returns slotBounds as the clip rectangles for
	 * this frame, or null when nothing moved.
	 */
	private int[][] drawMenuLayers() {
		int header = 1;
		int[][] indices;
		// The layers are redrawn only when scrollX or scrollY has changed since the last
		// draw; otherwise null is returned.
		if (this.lastScrollPos == this.scrollX && this.lastScrollTarget == this.scrollY) {
			indices = null;
		} else {
			Graphics g = this.uiManager.getGraphics(this.gameData.backgroundImage);
			int dx = cameraX;
			int dy = this.scrollX;
			int top = hudHeight;
			int left = this.scrollY;
			int right = screenWidth;
			int baseline = screenWidth;
			int gx = this.gameData.record.ints[8] != 1 ? 0 : header;
			indices = this.slotBounds;
			int color = GREEN;
			if (gx != 0) {
				int highlight = MAGENTA;
			}

			// Centres the 240-pixel layout vertically. Example: height 320 gives y 40.
			this.gameData.backLayer.draw(g, 0.0F, (this.spriteLoader.getHeight() - 240) / 2 + 0, 0);
			this.gameData.frontLayer.draw(g, 0.0F, (this.spriteLoader.getHeight() - 240) / 2 + 0, 0);
			this.lastScrollPos = this.scrollX;
			this.lastScrollTarget = this.scrollY;
		}

		return indices;
	}

	/**
	 * Returns the id of the selected list row. The stored index is clamped to the list so that a
	 * shorter list cannot overrun.
	 */
	private int getChoice() {
		int[] choices = this.getChoices();
		return choices[Game.clamp(this.gameData.record.ints[26], 0, choices.length - 1)];
	}

	/**
	 * Advances the game clock by one tick of 540 game seconds and runs everything tied to time. It
	 * handles notices, hints, the bank loan, magazine adverts and the town rating. Daily, monthly
	 * and yearly work runs when those counters roll over, followed by bank events and the ceremony
	 * announcement.
	 */
	private void advanceTime() {
		int[] clock = gameData.record.ints;

		gameData.beginTick();

		// record
		int oldYear = gameData.record.ints[0];
		// The old date is kept so the rollovers below can be detected.
		int oldMonth = gameData.record.ints[1];
		int oldDay = gameData.record.ints[2];

		gameData.updateTick();
		gameData.endTick();

		Town town = gameData.town;

		// calculate calendar
		gameData.record.ints[3] += 540;
		// 86400 seconds make a day. Example: 86000 plus 540 gives 86540, so the day advances and
		// 140 seconds remain.
		while (gameData.record.ints[3] >= 86400) {
			gameData.record.ints[2]++;
			gameData.record.ints[3] -= 86400;
			if (gameData.record.ints[2] >= 4) // 4day 1month
			{
				gameData.record.ints[2] = 0;
				gameData.record.ints[1]++;
				if (gameData.record.ints[1] >= 12) // 12month 1year
				{
					gameData.record.ints[1] = 0;
					gameData.record.ints[0]++;
				}
			}
		}

		if (oldDay != gameData.record.ints[2]) {
			// day up
			blinking = true;
		}

		int[] clock2 = gameData.record.ints;

		// toggle display
		if (oldDay != gameData.record.ints[2]) {
			// Notice timers: a new day keeps notice 2 for 80 ticks, a new month keeps notice 3 for
			// 120, and every third month keeps notice 4 for 160. noticeFlags clear when a timer
			// runs out.
			gameData.record.ints[17] = 80;
		}
		if (oldMonth != gameData.record.ints[1]) {
			gameData.record.ints[18] = 120;
			if (gameData.record.ints[1] % 3 == 0) {
				gameData.record.ints[19] = 160;
			}
		}
		if (gameData.record.ints[17] > 0) {
			if (--gameData.record.ints[17] <= 0) {
				gameData.noticeFlags[2] = 0;
			}
		}
		if (gameData.record.ints[18] > 0) {
			if (--gameData.record.ints[18] <= 0) {
				gameData.noticeFlags[3] = 0;
			}
		}
		if (gameData.record.ints[19] > 0) {
			if (--gameData.record.ints[19] <= 0) {
				gameData.noticeFlags[4] = 0;
			}
		}

		// Counts ticks with funds (record.longs[0]) below 500. Hint 104 offers 2000 after 80 such
		// ticks.
		if (gameData.record.longs[0] < 500) {
			idleTicks++;
		} else {
			idleTicks = 0;
		}

		if (!gameData.hasFlag(104)) {
			if (idleTicks >= 80) {
				gameData.showMessage(104,
						BaseScene.formatTenThousand(
								2000L,
								true),
						new int[] { 2000 });
				idleTicks = 0;
			}
		}
		// Once hint 104 has shown, hint 215 appears after 80 idle ticks if some bank in state 1 is
		// not ready.
		if (!gameData.hasFlag(215)) {
			if (gameData.hasFlag(104)) {
				if (idleTicks >= 80) {
					boolean hasBuilding = false;
					for (int i = 0; i < gameData.banks.length; i++) {
						Facility db = gameData.banks[i];

						if (db.state != 1) {
							continue;
						}
						if (db.isReady()) {
							continue;
						}

						hasBuilding = true;
					}

					if (hasBuilding) {
						gameData.showMessage(215);
					}
				}
			}
		}
		// After 100 idle ticks with bank 0 ready, hint 216 names bank 1 and its capacity.
		if (!gameData.hasFlag(216)) {
			if (idleTicks >= 100) {
				if (gameData.banks[0].isReady()) {
					gameData.showMessage(
							216,
							new StringBuilder(
									gameData.banks[1].name)
									.append("\t")
									.append(BaseScene	.formatTenThousand(
											gameData.banks[1].capacity,
													true))
									.toString());
					idleTicks = 0;
				}
			}
		}
		{
			// bank loan
			Facility db = gameData.mainFacility;

			// The main facility's cost to finish is also its loan limit. An active limit
			// (startTime above 0) follows the cost, with a floor of 1000.
			long price = db.getCostToFinish();
			if (db.startTime > 0) {
				db.startTime = price;
				if (db.startTime < 1000) {
					db.startTime = 1000;
				}
			}

			// A repayment needs debt and funds above 5000. It pays everything above 3000, up to
			// the debt, rounded up to 100 unless it clears the debt, and it is skipped if below
			// 1000. Example: funds 7450 and debt 10000 give 4500.
			long amount = 0;
			if (db.remainingTime <= 0) {
				amount = 0;
			} else {
				long rest = gameData.record.longs[0];
				if (rest <= 5000) {
					amount = 0;
				} else {
					amount = Game.min(rest - 3000, db.remainingTime);
					if (amount != db.remainingTime) {
						// round up to a multiple of 100
						amount = (amount + 100 - 1) / 100 * 100;
						if (amount < 1000) {
							amount = 0;
						}
					}
				}
			}

			if (price <= 0 || db.startTime > 0) {
				// repayment of the loan
				if (amount > 0 && --gameData.record.ints[82] <= 0) {
					// A repayment waits for the record.ints[82] counter and then 80 further ticks.
					// The next one is spaced 1200 ticks later.
					if (++gameData.record.ints[46] >= 80) {
						// Clearing the whole debt uses message 229, a part payment 228. Both carry
						// the negative amount.
						if (amount == db.remainingTime) {
							gameData.showMessage(
									229,
									BaseScene	.formatTenThousand(
											amount,
											true),
							new int[] { (int) (-amount) });
						} else {
							gameData.showMessage(
									228,
									BaseScene	.formatTenThousand(
											amount,
											true),
							new int[] { (int) (-amount) });
						}
						gameData.showMessage(
								0,
								formatLabelPadded("<co=60,100,200><0></co>\u3078<co=60,100,200><1></co>\u8fd4\u6e08", new StringBuilder(db.name)
										.append("\t")
										.append(BaseScene
												.formatTenThousand(amount, true))
										.toString()));

						db.remainingTime -= amount;
						gameData.record.ints[46] = 0;
						gameData.record.ints[82] = 20 * 60;
					}
				} else {
					// With nothing to repay, the 80-tick wait starts over.
					gameData.record.ints[46] = 0;
				}

			} else {
				// the loan limit became available
				if (++gameData.record.ints[46] >= 80) {
					// After 80 ticks the new limit is announced, with a different message
					// depending on whether a debt remains. startTime then takes the price, so this
					// branch ends.
					if (db.remainingTime > 0) {
						gameData.showMessage(227);
						gameData.showMessage(
								0,
								formatLabelPadded("<co=60,100,200><0></co>\u306e\u878d\u8cc7\u9650\u5ea6\u984d\u304c\uff71\uff6f\uff8c\uff9f", db.name));
					} else {
						if (gameData.hasFlag(225) == false) {
							gameData.showMessage(225);
						} else {
							if (gameData.hasFlag(226) == false) {
								gameData.showMessage(226);
								gameData.showMessage(
										0,
										formatLabelPadded("<co=60,100,200><0></co>\u304b\u3089\u878d\u8cc7\u304c\u53ef\u80fd\u3067\u3059", 
										db.name));
							}
						}
					}
					db.startTime = price;
					gameData.record.ints[46] = 0;
				}
			}
		}

		// A change of season starts the icon slide in drawSelectionHud().
		if (Game.seasonOf(oldMonth) != gameData.currentSeason()) {
			seasonAnimFrame = 0;
		}

		// magazine advertising
		for (int i = 0; i < gameData.magazines.size(); i++) {
			// Type-0 magazines with an advert running count circulation down. At 0 the advert
			// results are shown, with dialog 70 if the magazine has page stats.
			Magazine mag = (Magazine) gameData.magazines.elementAt(i);
			if (mag == null) {
				continue;
			}
			if (mag.type != 0) {
				continue;
			}
			if (mag.soldOut) {
				if (--mag.circulation <= 0) {

					if (mag.pageStats.length > 0) {
						gameData.showMessage(0, formatLabelPadded("<co=60,100,200><0></co> \u306e\n\u5e83\u544a\u7d50\u679c\u304c\u51fa\u307e\u3057\u305f", mag.getLabel()));
						MenuScreen dlg = new MenuScreen(70);
						dlg.magazine = mag;
						chainTo(dlg);
					}
					mag.soldOut = false;
				}
			}
		}
		// town.bonus collects seconds. Every 28800 the rating moves toward totalValue by
		// (totalValue - rating) / 30 * income / 100 / 3, keeping the fraction in ratio. Example:
		// gap 300 and income 90 give 3 points.
		town.bonus += 540;
		if (town.bonus >= 28800) {
			town.bonus -= 28800;
			int rank = town.rating;
			town.ratio = (town.totalValue - rank) / 30.0F
					* Town.computeIncome() / 100.0F / 3.0F + town.ratio;
			town.rating += (int) town.ratio;
			town.ratio -= (int) town.ratio;

		}

		// record.ints[80] counts seconds without activity. At 2419200 (28 days) message 339
		// appears once.
		if (gameData.hasActivity()) {
			gameData.record.ints[80] = 0;
		} else {
			gameData.record.ints[80] += 540;
			if (gameData.hasFlag(339) == false) {
				if (gameData.record.ints[80] >= 2419200) {
					gameData.showMessage(339);
				}
			}
		}

		// calculate daily
		if (oldDay != gameData.record.ints[2]) {
			gameData.town.recalcTotalValue();

			// A zone in state 3 advances its plot once per day.
			if (gameData.currentZone.state == 3) {

				gameData.plots[gameData.currentZone.lastPeriod].advance();

			}

			// Day 2 of month 0 opens menu 80.
			if ((gameData.record.ints[1] == 0)
					&& (gameData.record.ints[2] == 2)) {

				chainTo(new MenuScreen(80));
			}

			if (gameData.record.ints[0] <= 1 && gameData.record.ints[1] == 0
					&& gameData.record.ints[2] == 2) {
				gameData.showMessage(192);
			}

			if (gameData.hasFlag(4)) {
				// Once flag 4 is set, day 1 of months 2 and 8 shows message 134 and menu 48, and
				// day 1 of month 3 reports the yearly result.
				if ((gameData.record.ints[1] == 2 || gameData.record.ints[1] == 8)
						&& gameData.record.ints[2] == 1) {
					gameData.showMessage(134);
					chainTo(new MenuScreen(48));
				}
				if (gameData.record.ints[1] == 3 && gameData.record.ints[2] == 1) {
					int result = gameData.town.yearlyResult();
					if (isPortrait()) {
						gameData.showMessage(284,
								BaseScene.formatTenThousand(result, true),
								new int[] { result });
					} else {
						gameData.showMessage(284, formatTenThousandDefault((long) result),
								new int[] { result });
					}
				}
			}
		}

		// calculate monthly
		if (oldMonth != gameData.record.ints[1]) {
			// A new month clears the monthly ledger and the town's monthly totals.
			for (int s = 0; s < gameData.ledger[0].length; s++) {
				for (int k = 0; k < gameData.ledger[0][s].length; k++) {
					gameData.ledger[0][s][k] = 0;
				}
			}
			gameData.town.ledger[0][0] = 0;
			gameData.town.ledger[0][1] = 0;

			if (gameData.record.ints[0] == 1
					&& gameData.record.ints[1] == 5) {
				if (gameData.record.ints[77] == 0 && gameData.hasFlag(353) == false) {
					gameData.showMessage(353);
				}
			}

			// record.ints[84] holds a date as year * 1000 + month * 10. Ten or more years later,
			// in that month, message 356 appears once.
			if (gameData.record.ints[84] != -1) {
				int year = gameData.record.ints[84] / 1000;
				int month = (gameData.record.ints[84] % 1000) / 10;

				if (year + 10 <= gameData.record.ints[0]) {
					if (month == gameData.record.ints[1]) {
						if (gameData.hasFlag(356) == false) {
							gameData.showMessage(356);
						}
					}
				}
			}

			// student level up every 8 months
			Student student = gameData.students[gameData.studentIndex];
			int target = -1;
			// The selected student gains a level every 8 months unless its state is 2.
			if (student.state == 2) {
			} else {
				gameData.record.ints[76]++;

				if ((gameData.record.ints[76] % 8) == 0) {
					Vector targets = new Vector();
					for (int i = 0; i < 4; i++) {
						if (student.isMaxed(i) == false) {
							targets.addElement(new Integer(i));
						}
					}
					// The level goes to a random skill from the first four that is not maxed, or
					// from the rest once those four are full.
					if (targets.size() == 0) {
						for (int i = 4; i < gameData.jobs.length; i++) {
							if (student.isMaxed(i) == false) {
								targets.addElement(new Integer(i));
							}
						}
					}

					if (targets.size() > 0) {
						target = ((Integer) targets.elementAt(MathUtils.randomInt(targets.size()))).intValue();

						Expedition mission = gameData.jobs[target];
						// The job's rule row for the current level is added to the student's extra
						// scores, and the level goes up by one.
						int level = student.counts[target];
						if (level <= 0) {
							level = 1;
						}
						for (int i = 0; i < student.scores.length; i++) {
							student.extraScores[i] += mission.rules[level - 1][i];
						}
						// The amount is scaled by the discount percentage and rounded down to 10.
						// Example: 1235 at 93 gives 1148, then 1140.
						student.amount = student.amount * student.calcDiscount()
								/ 100;

						student.amount = student.amount / 10 * 10;

						student.counts[target] = level + 1;
						student.marked[target] = true;
						student.collectAvailable(false);
					}
				}
			}

			// The month's revenue is recorded as income and kept in town.reserve, which the panel
			// shows.
			long gross = gameData.town.computeRevenue();
			gameData.recordIncome(gross);

			gameData.town.reserve = gross;

			// While record.ints[62] is above 0, the first of awards 2, 3 and 4 whose flag is unset
			// is checked. At most one of messages 259, 260 and 261 fires per month.
			if (gameData.record.ints[62] > 0) {
				boolean skip2 = false;

				if (gameData.hasFlag(259) == false) {
					Mission mission = gameData.missions[2];
					int perc = 0;
					int req = 0;
					for (int r = 0; r < gameData.facilities2.length; r++) {
						if (gameData.facilities2[r].unlocked[mission.category] == true) {
							req++;
							if (gameData.facilities2[r].state == 1) {
								perc++;
							}
						}
					}
					// Passes when at least half of the themes open to this award category are
					// taken (state 1). Integer division makes the threshold lenient: with 3 such
					// themes only 1 is needed, and with none 0 >= 0 passes.
					if (perc >= (req / 2)) {
						// record.ints[6] carries the reward student for the message.
						gameData.record.ints[6] = mission.rewardItem;
						gameData.showMessage(
								259,
								new StringBuilder(mission.name)
										.append("\t")
										.append(gameData.students[mission.rewardItem].name)
										.toString());
						skip2 = true;
					}
				}

				if (skip2 == false) {
					if (gameData.hasFlag(260) == false) {
						Mission mission = gameData.missions[3];
						int perc = 0;
						int req = 0;
						for (int r = 0; r < gameData.facilities2.length; r++) {
							if (gameData.facilities2[r].unlocked[mission.category] == true) {
								req++;
								if (gameData.facilities2[r].state == 1) {
									perc++;
								}
							}
						}
						if (perc >= (req / 2)) {
							gameData.record.ints[6] = mission.rewardItem;
							gameData.showMessage(
									260,
									new StringBuilder(mission.name)
											.append("\t")
											.append(gameData.students[mission.rewardItem].name)
											.toString());
							skip2 = true;
						}
					}
				}

				if (skip2 == false) {
					if (gameData.hasFlag(261) == false) {
						Mission mission = gameData.missions[4];
						int perc = 0;
						int req = 0;
						for (int r = 0; r < gameData.facilities2.length; r++) {
							if (gameData.facilities2[r].unlocked[mission.category] == true) {
								req++;
								if (gameData.facilities2[r].state == 1) {
									perc++;
								}
							}
						}
						if (perc >= (req / 2)) {
							gameData.record.ints[6] = mission.rewardItem;
							gameData.showMessage(
									261,
									new StringBuilder(mission.name)
											.append("\t")
											.append(gameData.students[mission.rewardItem].name)
											.toString());
							skip2 = true;
						}
					}
				}
			}

			// Monthly upkeep is spent from the budget.
			long total = Town.totalType3Value(); // all expenses

			gameData.spendBudget(total);

			// If funds go negative, rented zones (state 3) are released until their rent covers
			// total minus gross.
			if (gameData.town.funds < 0) {
				// release rented zones to cover the shortfall
				long amount = total - gross; // total to recover

				Vector to = new Vector();
				for (int j = 0; j < gameData.zones.length; j++) {
					CityZone db = gameData.zones[j];
					if (db.state != 3) {
						continue;
					}

					int[] v = new int[] { j, db.currentValue() };
					to.addElement(v);
				}

				int[][] plots = new int[to.size()][];
				for (int s = 0; s < plots.length; s++) {
					plots[s] = (int[]) to.elementAt(s);
				}
				// sort by rent, highest first
				for (int a = 0; a < plots.length - 1; a++) {
					for (int b = plots.length - 1; b > a; b--) {
						if (plots[b - 1][1] < plots[b][1]) {
							MathUtils.swap(plots, b - 1, b);
						}
					}
				}
				to.removeAllElements();
				// Each round takes the smallest rent that covers the rest, or else the largest
				// left. Example: rents 50, 30 and 10 with a shortfall of 25 take 30; a shortfall
				// of 70 takes 50 and then 30.
				while (amount > 0) {
					int near = -1;
					int exact = -1;
					for (int j = 0; j < plots.length; j++) {
						if (plots[j][1] > 0) {
							if (near == -1) {
								near = j;
							}

							if (amount <= plots[j][1]) {
								exact = j;
							}
						}
					}

					// prefer the smallest rent that still covers the rest
					if (exact != -1) {
						near = exact;
					}

					// No rent left; the remaining shortfall stays.
					if (near == -1) // not found
					{
						break;
					}

					to.addElement(gameData.zones[plots[near][0]]);
					amount -= plots[near][1];

					// exclude the processed zone
					plots[near][1] = 0;
				}

				if (to.size() > 0) {
					gameData.beginRelease();

					for (int s = 0; s < to.size(); s++) {
						CityZone db = (CityZone) to.elementAt(s);
						// Released zones go back to state 1 and drop their plot link.
						db.setState(1);
						db.lastPeriod = -1;
					}

					gameData.showMessage(254, new StringBuilder().append(to.size())
							.toString());

					gameData.town.recalcBaseIncomes();

					MenuScreen dlg = MenuScreen.create(getLabel("\u4e8b\u696d\u4e88\u7b97\u306e\u4e0d\u8db3"));
					if (dlg != null) {
						chainTo(dlg);
					}

				}

				// Flag 252 marks that a shortfall has happened, so the later warning uses message
				// 253.
				gameData.setFlag(252);

			} else {

				// Without a shortfall, the warning latch record.ints[61] clears when the month
				// breaks even. Otherwise it warns once if three such months would overdraw funds.
				// Example: gross 100, total 150 and funds 120 give -30, so it warns.
				if (gross >= total) {
					gameData.record.ints[61] = 0; // ok
				} else {
					if (gameData.record.ints[61] == 0) {
						if ((gross - total) * 3 + gameData.town.funds < 0) {
							gameData.record.ints[61] = 1;
							if (gameData.hasFlag(252) == false) {
								gameData.showMessage(252);
							} else {
								gameData.showMessage(253);
							}

						}
					}
				}
			}

			// Month counter. rankings keeps the last 36 monthly entries for the side panel's
			// graph.
			gameData.record.ints[13]++;

			gameData.town.rankings.addElement(new int[] { gameData.record.ints[1], gameData.town.computeRank() });
			if (gameData.town.rankings.size() > 36) {
				gameData.town.rankings.removeElementAt(0);
			}

			// Reputation above 30 loses 1 point with a 1-in-3 chance each month.
			if (gameData.record.ints[68] > 30) {
				if (MathUtils.randomInt(3) == 0) {
					gameData.record.ints[68] = Game.max(gameData.record.ints[68] - 1, 0);
				}
			}
		}

		// calculate yearly
		if (oldYear != gameData.record.ints[0]) {
			// A new year clears the yearly ledger and the yearly sales and profit totals.
			for (int s = 0; s < gameData.ledger[1].length; s++) {
				for (int k = 0; k < gameData.ledger[1][s].length; k++) {
					gameData.ledger[1][s][k] = 0;
				}
			}
			gameData.town.ledger[1][0] = 0;
			gameData.town.ledger[1][1] = 1;

			gameData.record.ints[28] = MathUtils.sum(gameData.yearValues);

			gameData.record.longs[3] = 0;
			gameData.record.longs[4] = 0;
		}

		// facility events
		for (int i = 0; i < gameData.banks.length; i++) {
			Facility db = gameData.banks[i];

			// Banks with flag 2 or that are not ready are skipped.
			if (db.hasFlag(2)) {
				continue;
			}
			if (db.isReady() == false) {
				continue;
			}

			// encoded as year * 100 + month
			int sales = db.activeSlot;
			int year = sales / 100;
			int month = sales % 100;

			// The event is not due before its month.
			if ((gameData.record.ints[0] < year)
					|| ((gameData.record.ints[0] == year) && (gameData.record.ints[1] < month))) {
				continue;
			}

			boolean row = false;

			if ((gameData.record.ints[0] > year)
					|| ((gameData.record.ints[0] == year) && (gameData.record.ints[1] > month))) {
				row = true;
			} else {
				// In the due month itself, bank i fires once the day passes (2i + 2) hours.
				// Example: bank 1 fires after 14400 seconds.
				if (gameData.record.ints[3] > (i * 2 + 2) * 60 * 60) {
					row = true;
				}
			}

			if (row) {
				gameData.record.ints[6] = db.recordId;
				gameData.showMessage(164, BaseScene.formatTenThousand(db.stored, true), new int[] { db.stored });

				// activeSlot -1 stops the event from firing again.
				db.activeSlot = -1;
			}
		}

		if (oldMonth != gameData.record.ints[1]) {
			// Month 2 announces the ceremony once flag 8 is set. record.ints[31] is the edition
			// number that drawHeader() shows.
			if (gameData.record.ints[1] == 2) {
				if (gameData.hasFlag(8)) {
					gameData.record.ints[31]++;
					Vector to = collectVisibleItems();
					if (to.size() == 0) {
						gameData.showMessage(135);
					} else {
						// With eligible magazines, needsRefresh makes tick() run initState() and
						// start the ceremony.
						gameData.record.ints[62]++;
						gameData.showMessage(136, String.valueOf(to.size()));
						needsRefresh = true;
					}
				}
			}
		}
	}

	/**
	 * Prepares the award ceremony. It builds awardResults and the roulette pools, the speech box
	 * and the audience counters, hides the presenter left of the screen, queues step 0 and fades
	 * into mode2 5.
	 */
	private void initState() {
		needsRefresh = false;
		markers = null;
		mode = 0;
		// -1 makes step 1's increment land on row 0.
		awardIndex = -1;
		entries = new Vector();

		alarmPlayed = false;
		pendingCount = 0;
		cursorX = 0;
		cursorY = 0;
		// Awards are decided here, before any line is shown.
		awardResults = buildSlotLayout();
		candidateList = collectVisibleItems();
		title2 = "";
		nextKey = "";

		// Every notice is a roulette candidate. Winners are removed as they are named.
		actionQueue = new Vector();
		for (int i = 0; i < gameData.notices.length; i++) {
			actionQueue.addElement(gameData.notices[i]);
		}

		hoverIndex = -1;
		labelView = null;

		countdown = 0;

		labelView = new TextBox();
		labelView
				.setColor(Graphics.rgb(7, 7, 7));
		labelView.setLimit(1000);
		// The speech box is 204 by 27. advanceMessage() copies its size to measure lines.
		labelView.setSize(204f, 27f);
		labelView
				.setAlign(3);
		labelView.layout();

		int[] key = { 3, 13 };
		// Builds an int[3][13] through reflection.
		gridCells = (int[][]) Array.newInstance(Integer.TYPE, key);
		for (int i = 0; i < gridCells.length; i++) {
			for (int j = 0; j < gridCells[i].length; j++) {
				gridCells[i][j] = MathUtils.randomInt(50);
			}
		}

		MathUtils.fill(this.animState2, 0);

		// Presenter hidden, x -30.
		animState2[0] = -1;
		animState2[1] = -30;
		advanceMessage(0);
		// The fade ends in mode2 5, where execute() drives updateTick().
		startAnimation(5);
	}

	/**
	 * Returns, for each town slot, how many slots before it hold the same building in an unbroken
	 * run, so 0 marks a shop's first slot. Example: [A, A, A, null, B, B] gives [0, 1, 2, 0, 0,
	 * 1]. The array is shared and is overwritten by the next call.
	 */
	private int[] computeStreaks() {
		final int size = gameData.town.slots.length;
		// The buffer is rebuilt only when the slot count changes.
		if (size != emptyRow.length) {
			emptyRow = new int[size];
		}

		int[] s = emptyRow;

		MathUtils.fill(s, 0);
		// count how many preceding slots hold the same building
		Building2 prev = null;
		// Runs compare by identity, so two separate buildings of the same type still restart at 0.
		for (int i = 0; i < s.length; i++) {
			Building2 sub = gameData.town.slots[i];
			if (sub != null) {
				if (sub == prev) {
					s[i] = s[i - 1] + 1;
				}
			}
			prev = sub;
		}

		return s;
	}

	/**
	 * Sets avgValue and dropCount for the side panel's bar graph of rankings.
	 */
	private void updateAverage() {
		// average and peak of the latest 25 rankings
		final int ranking_count = 25;
		int begin = Game.max(gameData.town.rankings.size() - ranking_count, 0);

		avgValue = 0;
		int cnt = 0;

		int maxRanking = 0;
		// Fewer than 25 entries are averaged over those present.
		for (int i = 0; i < ranking_count; i++) {
			int index = begin + i;
			if (index < gameData.town.rankings.size()) {
				int[] hr = (int[]) gameData.town.rankings.elementAt(index);
				if (maxRanking < hr[1]) {
					maxRanking = hr[1];
				}
				avgValue += hr[1];
				cnt++;
			}
		}

		avgValue /= cnt;

		// The scale is (avgValue - 10000) / 50 + 50, with the first term not below 0, and at least
		// the gap between the peak and the average. Example: average 12000 and peak 12500 give 90,
		// raised to 500.
		dropCount = Game.max(avgValue - 10000, 0) / 50 + 50;

		if (dropCount < maxRanking - avgValue) {
			dropCount = maxRanking - avgValue;
		}
	}
	
	/**
	 * Per-frame driver for the exploration sequence. Entries in gameData.objectList are int arrays whose
	 * slot 0 selects the kind and whose other slots vary by kind; the loops below read and write those
	 * slots directly.
	 */
	// 毎フレームの進行処理
	private void tickEvents() {
		// Nothing runs while no exploration is active (mode 0).
		if (gameData.mode != 0) {
			int prevTime = gameData.timer;
			gameData.timer++;
			// In mode 2 the timer runs three steps per tick once record.ints[77] reaches 4.
			if (gameData.mode == 2 && gameData.record.ints[77] >= 4) {
				gameData.timer+=2;
			}
			
			// [0]: 種類, [5]: 経過フレーム, [6]: 状態
			for(int i = gameData.objectList.size()-1; i >= 0; i--) {
				int[] data = (int[]) gameData.objectList.elementAt(i);
				// Kind-1 objects keep their frame. drawField() uses object[5] directly as the
				// frame index.
				if (data[0] != 1) data[5]++;

				if (data[0] == 0) {
					Quest q = gameData.quests[data[1]];
					// Kind-2 quests are enemies: a hit (state 1) lasts 10 frames, and a defeat
					// (state 2) removes the object after 40.
					if (q.kind == 2) {
						if (data[6] == 1) {
							if (data[5] >= 10) {
								data[6] = 0;
								data[5] = 0;
							}
						}
						else if (data[6] == 2) {
							if (data[5] >= 40) {
								gameData.objectList.removeElementAt(i);
							}
						}
					}
					// A quest tied to a student rises 1 pixel per frame while in state 1, until 15
					// above ground.
					if (q.power != -1 && data[6] == 1) {
						data[3]--;
						if (data[3] <= -15) {
							data[6] = 0;
							data[5] = 0;
						}
					}
				}
				else if (data[0] == 3) {
					// The value label's display time counts down.
					if (data[13] > 0) data[13]--;
					
					// State 6 is the strike. At frame 10 it scores, starts the money bounce and
					// shows the label for 20 frames; at frame 46 the walk resumes.
					if (data[6] == 6) {
						if (data[5] == 10) {
							int atkBase = gameData.stages[gameData.stageIndex].getSlotOffset(gameData.floor) * 70 + 500;
							// Points = (slotOffset * 70 + 500) * (2 * (affinity - 100) + 100) /
							// 100 / 100. Example: slotOffset 2 and affinity 120 give 640 * 140 /
							// 100 / 100 = 8.
							int dmg = atkBase * (2 * (gameData.currentQuest.affinity-100) + 100) / 100 / 100;
							gameData.addPoints(dmg);
							countdown2 = 1;
						}
						if (data[5] == 10) {
							data[12] = 0;
							data[13] = 20;
						}
						if (data[5] >= 46) {
							markPending(0);
							setMode(3);
						}
					}
					else if (data[6] == 7) {
						// State 7 is knocked out. After 20 frames the member leaves the party list
						// and the field, and the timer becomes -10.
						if (data[5] >= 20) {
							int index = data[1];
							for(int j = 0; j < gameData.members.length; j++) {
								if (gameData.members[j][0] == index)
									gameData.members[j][1] = 0;
							}

							gameData.objectList.removeElementAt(i);
							gameData.timer = -10;

							// 残り人数
							int count = 0;
							for(int j = 0; j < gameData.objectList.size(); j++) {
								int[] data2 = (int[])gameData.objectList.elementAt(j);
								if (data2[0] == 3) count++;
							}
							// With no member left, the run fails (resultData {1, quest, 0}) and
							// mode 7 dims the strip.
							if (count <= 0) {
								gameData.resultData = new int[] {1, gameData.currentQuest.recordId, 0};
								setMode(7);
							}
						}
					}
				}
				else if (data[0] == 4) {
					// One-shot effects are removed after their last frame.
					if (data[5] >= gameData.fieldSprites.animations[data[1]].getFrameCount()) {
						gameData.objectList.removeElementAt(i);
					}
				}
				else if (data[0] == 5 || data[0] == 6 || data[0] == 7) {
					// Collected pickups (state 1) pay out at frame 5: funds for kind 5, points
					// with a bounce for kind 6, knowledge for kind 7.
					if (data[6] == 1 && data[5] == 5) {
						if (data[0] == 5)
							gameData.addFunds((long) data[9], 2);
						else if (data[0] == 6) {
							gameData.addPoints(data[9]);
							countdown2 = 10;
						}
						else {
							// 知識Get
							Facility2 f = gameData.facilities2[data[1]];
							int dt = f.getBonus();
							if (dt != -1) {
								// Knowledge gain is capped by what is left before the bonus.
								// Reaching it finishes the facility; otherwise a message is shown.
								int dv = Game.min(data[9], dt - f.cooldown);
								if (dv > 0) {
									f.cooldown += dv;
									if (f.cooldown >= dt) {
										f.finish();
									}
									else {
										gameData.showMessage(0, formatLabelPadded("\uff83\uff70\uff8f\u300e<co=60,100,200><0></co>\u300f\u306e\u77e5\u8b58\u304c\u4e0a\u6607",
												f.name.trim()));
									}
								}
							}
						}
					}
				}
				else if (data[0] == 8 && data[6] == 1) {
					// Kind 8 shows message 328 or 329 at frame 20, depending on the last rank's
					// state, and resumes the walk at 40.
					if (data[5] == 20) {
						if (gameData.ranks[gameData.ranks.length-1].state != 0) {
							gameData.showMessage(328);
						}
						else {
							gameData.showMessage(329);
						}
					}
					if (data[5] == 40) {
						markPending(0);
						setMode(3);
					}
				}
			}
			
			if (gameData.mode == 1) {
				// 全員帰還したか
				boolean finishCheck = true;
				// finishCheck stays true only if every member has a unit in mode 6.
				for(int i = 0; i < gameData.members.length; i++) {
					int index = gameData.members[i][0];
					
					Soldier actor = gameData.findSoldier(index);
					if (actor == null || actor.mode != 6) finishCheck = false;
					
					// Members still out are ordered home to the first type-3 building. With meter
					// 14 above 200, half of them also get bubble 14.
					if (actor == null || actor.mode == 6) continue;
					int[] cc = actor.findOrder(4);
					if (cc != null && cc[1] == 6) continue;
					Building to = (Building)gameData.tileMap.objectsByType[3].elementAt(0); //home
					actor.clearOrders();
					actor.setMode(0);
					int[] target = to.tile.getLayers();
					// The walk home uses the default speed.
					Soldier.defaultSpeed();
					actor.orderMoveRaw(target);
					actor.orderMode(6);
					if (MathUtils.randomInt(2) == 0 && gameData.meters[14] > 200) {
						actor.setTargetWithTimer(14, 20, 3);
					}
				}
				// When all are home, progress goes back to the start (4 less if the start is above
				// 0). The stage's count for this floor goes up, the title card plays and the list
				// scrolls to the exploration row.
				if (finishCheck) {
					gameData.progress = gameData.startProgress;
					if (gameData.startProgress > 0)
						gameData.progress-=4;
					
					gameData.stages[gameData.stageIndex].counts[gameData.floor]++;
					setMode(2);
					markPending(3);
					selectSpeed(3);
				}
			}
			else if (gameData.mode == 2) {
				// On the title card, the party resets its state at timer 90 and the walk starts at
				// 100. The timer can step over 90, hence the crossing test.
				if (prevTime < 90 && 90 <= gameData.timer) {
					markPending(0);
				}
				if (gameData.timer >= 100) {
					setMode(3);
				}
			}
			else if (gameData.mode == 3) {
				// Mode 3 walks the party.
				Stage s = gameData.stages[gameData.stageIndex];
				
				int boost1= gameData.progress;
				
				for(int i = 0; i < gameData.objectList.size(); i++) {
					int[] data = (int[])gameData.objectList.elementAt(i);
					if (data[0] == 3) {
						boost1 = data[2];
						break;
					}
				}
				// The step is half the lead member's distance ahead of progress, but at least 4.
				// Example: leader at 120 and progress 100 give 10.
				boost1 = (boost1 - gameData.progress)/2;
				
				boost1 = Game.max(boost1, 4);
				int boost2 = gameData.progress+boost1;
				
				if (boost1 > 0) {
					// 今回の移動範囲で最も手前の依頼
					int[] nearest = null;
					for(int i = 0; i < gameData.objectList.size(); i++) {
						int[] data = (int[])gameData.objectList.elementAt(i);
						// Finds the nearest idle trigger with a position inside this step. Before
						// flag 4, quests with a special drop are passed over, and message 314
						// explains this once.
						if (data[6] == 0 && data[10] != 0 && data[0] == 0) {
							Quest q = gameData.quests[data[1]];
							if (q.state != 2 && gameData.progress < data[10] && data[10] <= boost2
									&& (nearest == null || data[10] < nearest[10])) {
								if (gameData.hasFlag(4) || !q.hasSpecialDrop()) {
									nearest = data;
								}
								else if (!gameData.hasFlag(314)) {
									gameData.showMessage(314);
								}
							}
						}
					}
					// Progress stops at the nearest quest, so the party meets it exactly.
					if (nearest != null) {
						boost2 = nearest[10];
					}

					for(int i = 0; i < gameData.objectList.size(); i++) {
						int[] data = (int[])gameData.objectList.elementAt(i);
						// Every idle entry inside the step fires. A quest switches to mode 4.
						// Pickups turn to state 1, are copied into rewards and play sound 10.
						if (data[6] == 0 && data[10] != 0 && gameData.progress < data[10] && data[10] <= boost2) {
							if (data[0] == 0) {
								Quest q = gameData.quests[data[1]];
								if (q.state != 2 && (gameData.hasFlag(4) || !q.hasSpecialDrop())) {
									setMode(4);
									gameData.currentQuest = q;
									gameData.questResult = -1;
									markPending(4);
									gameData.currentEntry = data;
									gameData.attacker = null;
									gameData.playSound(24);
								}
							}
							else if (data[0] == 5) {
								data[6] = 1;
								data[5] = 0;
								gameData.rewards.addElement(MathUtils.copy(data));
								gameData.playSound(10);
							}
							else if (data[0] == 6) {
								// Points are capped so the total in record.ints[15] stays at 999
								// or less. A full total turns the pickup into an item drop.
								int cappedPoints = Game.min(data[9], 999-gameData.record.ints[15]);
								if (cappedPoints <= 0) {
									// 上限なのでアイテムに差し替え
									int[] result = Stage.rollDrop(data[11]);
									data[0] = 5;
									data[9] = result[0];
								}
								else data[9] = cappedPoints;
								data[6] = 1;
								data[5] = 0;
								gameData.rewards.addElement(MathUtils.copy(data));
								gameData.playSound(10);
							}
							else if (data[0] == 7) {
								// 知識Get
								if (gameData.facilities2[data[1]].isAtMax()) {
									// 上限なのでアイテムに差し替え
									int[] result = Stage.rollDrop(data[11]);
									// A knowledge pickup for a maxed facility becomes an item drop
									// instead.
									data[0] = 5;
									data[9] = result[0];
								}
								data[6] = 1;
								data[5] = 0;
								gameData.rewards.addElement(MathUtils.copy(data));
								gameData.playSound(10);
							}
							else if (data[0] == 8) {
								data[6] = 1;
								data[5] = 0;
								setMode(8);
								markPending(0);
								gameData.currentEntry = data;
								gameData.attacker = null;
								gameData.playSound(10);
								// A kind-8 entry opens mode 8 and holds progress where it was.
								boost2 = gameData.progress;
							}
						}
					}
				}
				
				// Progress moves to the end of the step, or to the stop found above.
				gameData.progress = boost2;
				
				int phaseCount = 0;
				for(int i = 0; i < gameData.objectList.size(); i++) {
					int[] data = (int[])gameData.objectList.elementAt(i);
					if (data[0] == 3) {
						
						// Members follow 18 pixels apart behind progress, moving up to 8 per tick.
						int total = gameData.progress-phaseCount*18;
						
						int beforeXX = data[2];
						if (data[2] < total)
							data[2] = Game.min(data[2]+8, total);

						// A member that moved starts walking; one that stood still returns to
						// idle.
						if (beforeXX != data[2] && data[6] == 0) {
							data[6] = 1;
							// Starts the walk animation partway through, at the frame from
							// SPRITE_INFO row 7.
							data[5] = Game.SPRITE_INFO[7][1] * 1;
						}
						if (beforeXX == data[2] && data[6] == 1) {
							data[6] = 0;
							data[5] = 0;
						}
						phaseCount++;
					}
				}
				// 目的地に到着
				if (gameData.progress >= s.getRewardGold(gameData.floor)) {
					// Reaching the stage length ends the run with success, sets mode 5, and puts
					// label 27 on the first member for 20 frames.
					gameData.resultData = new int[] {0};
					setMode(5);
					markPending(2);
					for(int i = 0; i < gameData.objectList.size(); i++) {
						int[] data = (int[])gameData.objectList.elementAt(i);
						if (data[0] == 3) {
							data[12] = 27;
							data[13] = 20;
							break;
						}
					}
				}
			}
			else if (gameData.mode == 4) {
				Stage s = gameData.stages[gameData.stageIndex];
				Quest q = gameData.currentQuest;
				
				// Mode 4 waits 10 steps, then resolves the quest by kind.
				if (gameData.questResult == -1) {
					// 成否
					if (gameData.timer >= 10) {
						if (q.state == 0) {
							q.setState(1);
						}
						
						// The first meeting of each kind (2, then 1) shows a one-time explanation.
						if (q.kind == 2 && !gameData.hasFlag(172)) {
							gameData.showMessage(172);
						}
						if (q.kind == 1 && !gameData.hasFlag(173)) {
							gameData.showMessage(173);
						}
						gameData.triggerEvent(q.costTable, true, s.getStageName(gameData.floor), null, 0);
						// Kind 1 opens dialog 74. tick() copies its result into questResult,
						// turning -1 into -99.
						if (q.kind == 1) {
							pendingRequest = new MenuScreen(74);
							pendingRequest.cursorPos2 = gameData.currentEntry;
							pendingRequest.area = s;
							pendingRequest.quest = q;
							chainTo(pendingRequest);
						}
						else if (q.kind == 2) {
							// Kind 2 starts a battle in mode 6 with the turn counter and last
							// action reset.
							setMode(6);
							pendingCost = null;
							gameData.record.ints[78] = 0;
							gameData.record.ints[79] = -1;
						}
						else if (q.kind == 0) {
							// Kind 0 succeeds at once.
							ralrarex.android.util.DebugLog.print("\u4ee3\u5165");
							gameData.questResult = 1;
							gameData.timer = 0;
						}
					}
				}
				else {
					ralrarex.android.util.DebugLog.print("\u5f8c\u534a");
					// The second half runs once questResult is set, with the timer restarted at 0.
					if (gameData.timer == 1) {
						ralrarex.android.util.DebugLog.print("\u308d\u3050");
						int[] data = gameData.currentEntry;
						if (gameData.questResult == 1) {
							ralrarex.android.util.DebugLog.print("\u6210\u529f");
							// 成功
							q.setState(2);
							// A success marks the quest done, copies the entry into rewards and
							// resets the party, except for kind 0.
							if (q.kind != 0) {
								markPending(0);
							}
							gameData.rewards.addElement(MathUtils.copy(data));
						}
						else if (gameData.questResult == 0) {
							ralrarex.android.util.DebugLog.print("\u5931\u6557");
							// 失敗
							gameData.resultData = new int[] {1, gameData.currentQuest.recordId, 0};
							// A failure ends the run in mode 7.
							setMode(7);
							markPending(0);
						}
						else if (gameData.questResult == -99) {
							// -99 goes back to walking. Any kind-8 entry becomes an item drop 16
							// pixels behind its spot.
							setMode(3);
							markPending(1);
							for(int i = 0; i < gameData.objectList.size(); i++) {
								int[] data2 = (int[])gameData.objectList.elementAt(i);
								if (data2[0] == 8) {
								int[] f = Stage.rollDrop(1);
								data2[0] = 5;
								data2[9] = f[0];
								data2[11] = f[1];
								data2[10] = data2[2] - 16;
								}
							}
						}
					}
					if (gameData.timer == 5) {
						if (gameData.questResult == 1) {
							int[] data = gameData.currentEntry;
							data[6] = 1;
							data[5] = 0;
							// At step 5 of a success the entry is collected and the quest's drop
							// event fires for its student.
							gameData.record.ints[6] = q.power;
							gameData.triggerEvent(q.dropTable, true, gameData.students[q.power].name, null, 0);
						}
					}
					if (gameData.timer == 6) {
						if (gameData.questResult == 1) {
							if (q.kind == 0) {
								markPending(0);
							}
						}
					}
					// Step 8 of a success resumes the walk.
					if (gameData.timer == 8) {
						if (gameData.questResult == 1) {
							pendingCost = null;
							setMode(3);
						}
					}
				}
			}
			else if (gameData.mode == 6) {
				// Mode 6: at timer 5 the first member becomes the attacker and picks a weighted
				// action. record.ints[78] counts turns and record.ints[79] holds the last action.
				if (gameData.timer == 5) {
					int livingTower = 0;
					for(int i = 0; i < gameData.objectList.size(); i++) {
						int[] data1 = (int[])gameData.objectList.elementAt(i);
						if (data1[0] == 3) livingTower++;
					}
					
					for(int i = 0; i < gameData.objectList.size(); i++) {
						int[] data1 = (int[])gameData.objectList.elementAt(i);
						if (data1[0] == 3) {
							gameData.attacker = data1;
							data1[6] = 5;
							data1[5] = 0;
							// {行動, 重み}
							Vector heap = new Vector();
							
							// The enemy's remaining amount as a percentage of its total.
							int base = gameData.currentEntry[7]*100/gameData.currentEntry[8];
							
							if (gameData.record.ints[78] == 0 && livingTower > 1) {
								heap.addElement(new int[] {26, 50});
							}
							if (gameData.record.ints[78] > 0 && livingTower == 1) {
								heap.addElement(new int[] {25, 100});
							}
							if (gameData.record.ints[78] > 0 && base > 80) {
								heap.addElement(new int[] {22, 30});
							}
							if (base < 30) {
								heap.addElement(new int[] {15, 50});
							}
							if (gameData.record.ints[78] > 0) {
								heap.addElement(new int[] {24, 20});
							}
							
							heap.addElement(new int[] {14, 10});
							heap.addElement(new int[] {21, 10});
							heap.addElement(new int[] {23, 10});
							
							// 前回と同じ行動は選ばない
							int max = 0;
							// The last action gets weight 0, so it is not chosen twice in a row.
							for(int j = 0; j < heap.size(); j++) {
								int[] data = (int[])heap.elementAt(j);
								if (data[0] == gameData.record.ints[79]) data[1] = 0;
								max+=data[1];
							}
							
							// Weighted pick. Example: weights 50, 10, 10 and 10 total 80; r = 55
							// passes 50 and lands on the second action.
							int r = MathUtils.randomInt(max);
							int current = 0;
							for(int j = 0; j < heap.size(); j++) {
								int[] data = (int[])heap.elementAt(j);
								current += data[1];
								if (r < current) {
									data1[12] = data[0];
									gameData.record.ints[79] = data[0];
									break;
								}
							}
							// The chosen action is shown as the label for 10 frames.
							data1[13] = 10;
							gameData.record.ints[78]++;
							break;
						}
					}
				}
				
				if (gameData.attacker != null) {
					int[] data = gameData.attacker;
					if (data[6] == 6) {
						int inc = 0;
						// After the strike, the attacker nudges forward 8 and then 3 pixels.
						if (data[5] <= 0) inc = 8;
						else if (data[5] < 2) inc = 3;
						data[2]+=inc;
					}
					else if (data[6] == 5) {
						// The charge waits 7 frames backing up 1 per frame, holds until 15, then
						// speeds up by 2, 3, 4, 8 and then 15 per frame.
						int total = data[5] < 7 ? -1 : 
							data[5] < 15 ? 0 : 
								data[5] < 16 ? 2 : 
									data[5] < 17 ? 3 : 
										data[5] < 18 ? 4 : 
											data[5] < 19 ? 8 : 15;
						data[2] += total;
						if (data[2] >= gameData.currentEntry[2]) {
							// On reaching the enemy, the hit takes the smaller of the attacker's
							// strength and the enemy's remaining amount, and the popup starts.
							int scount = Game.min(data[7], gameData.currentEntry[7]);
							pendingCost = new int[] {scount, 0};
							gameData.currentEntry[7]-=scount;
							// The enemy is defeated: it is thrown away, the quest is done, the
							// attacker strikes (state 6) and effect 14 plays at the spot.
							if (gameData.currentEntry[7] <= 0) {
								gameData.currentEntry[6] = 2;
								gameData.currentEntry[5] = 0;
								gameData.currentEntry[9] = scount;
								gameData.playSound(14);
								
								gameData.currentQuest.setState(2);
								data[6] = 6;
								data[5] = 0;
								int[] data2 = new int[14];
								data2[0] = 4;
								data2[1] = 14;
								data2[2] = gameData.currentEntry[2];
								data2[3] = gameData.currentEntry[3];
								data2[4] = 8*2+6;
								gameData.objectList.addElement(data2);
							}
							else {
								// The enemy survives: it is hit, the attacker loses the same
								// amount and is knocked out (state 7), and effect 13 plays.
								gameData.currentEntry[6] = 1;
								gameData.currentEntry[5] = 0;
								gameData.currentEntry[9] = scount;
								gameData.playSound(23);
								
								data[7]-=scount;
								data[6] = 7;
								data[5] = 0;
								data[2] = gameData.currentEntry[2];
								int[] data2 = new int[14];
								data2[0] = 4;
								data2[1] = 13;
								data2[2] = data[2];
								data2[3] = data[3];
								data2[4] = 10;
								gameData.objectList.addElement(data2);
							}
						}
					}
				}
			}
			else if (gameData.mode == 5) {
				// Mode 5 (success) and mode 7 (failure) open menu 75 after 54 and 30 steps.
				if (gameData.timer >= 54) {
					MenuScreen d = new MenuScreen(75);
					chainTo(d);
				}
			}
			else if (gameData.mode == 7) {
				if (gameData.timer >= 30) {
					MenuScreen d = new MenuScreen(75);
					chainTo(d);
				}
			}
		}
	}

    /**
     * One simulation tick. It first applies the result of any dialog that returned, then settles a
     * finished ceremony. In mode2 0 and 1 it runs the town: time, units, buildings, zones, events,
     * messages, magazines, research and recruits. Finally, on the first pass, it reads input and
     * eases the list scroll. It returns false to stop this frame's further passes.
     */
    private boolean tick(int frames) {
        this.phase = 1;
        this.gameData.lastPick = -1;
        this.gameData.pickTarget = -1;
        this.gameData.pickTimer = -1;
        this.phase = 2;
        // Dialog results are handled only on the first pass of a frame.
        if (pendingRequest != null) {
            if (frames > 0) {
                return true;
            }
            try {
                // Focus 100 marks the final dialog. The home page opens and every scene is
                // cancelled.
                if (pendingRequest.focus == 100) {
                    ScreenManager.open(UrlConfig.homeUrl);
                    loop.cancelAll();
                    return true;
                }
                // After menu 60, the cursor moves to the first slot of the building the player
                // picked.
                if (pendingRequest.screenId == 60) {
                    Building2 building = (Building2)this.gameData.town.facilities.elementAt(pendingRequest.itemIds[pendingRequest.selectedRow]);
                    for (int k = 0; k < this.gameData.town.slots.length; ++k) {
                        if (this.gameData.town.slots[k] != building) continue;
                        AwardScreen.selectedCell[0] = k % 10;
                        AwardScreen.selectedCell[1] = k / 10;
                        break;
                    }
                } else if (pendingRequest.screenId == 74) {
                    DebugLog.print("\u2605dialog_.result_ : " + pendingRequest.lastResult);
                    this.gameData.questResult = pendingRequest.lastResult == -1 ? -99 : pendingRequest.lastResult;
                    DebugLog.print("\u25b3dialog_.result_ : " + this.gameData.questResult);
                    this.gameData.timer = 0;
                }
            }
            finally {
                pendingRequest = null;
            }
        }
        this.phase = 3;
        if (pendingRequest != null) {
            return true;
        }
        // Later passes stop once another task is current.
        if (frames > 0 && loop.getCurrentTask() != this) {
            return false;
        }
        // Wrapping at Integer.MAX_VALUE keeps the timer non-negative.
        this.actionTimer = (this.actionTimer + 1) % Integer.MAX_VALUE;
        int tickValue = this.gameData.tickCount();
        this.phase = 4;
        // Until flag 100 is set, mode2 0 and 1 show message 100 with record.strings[0] and stop.
        if (!this.gameData.hasFlag(100) && (this.mode2 == 0 || this.mode2 == 1)) {
            this.gameData.showMessage(100, this.gameData.record.strings[0], null);
            return false;
        }
        // The ceremony starts from here once advanceTime() has announced it.
        if ((this.mode2 == 0 || this.mode2 == 1) && this.needsRefresh) {
            this.initState();
            return false;
        }
        // Settles the ceremony. trend becomes 2 for a category-7 win, -1 for a penalty (category
        // 6) unless a category-7 win is also present, and 1 for other wins.
        if (this.ceremonyOver) {
            int messageCount = 0;
            int trend = 0;
            for (int row = 0; row < this.awardResults.length; ++row) {
                Mission mission = this.gameData.missions[this.awardResults[row][0]];
                int code = this.awardResults[row][1];
                if (code < 1000) continue;
                Magazine magazine = (Magazine)this.gameData.magazines.elementAt(code - 1000);
                if (mission.category == 7) {
                    trend = 2;
                } else if (mission.category == 6) {
                    if (trend != 2) {
                        trend = -1;
                    }
                } else if (trend == 0) {
                    trend = 1;
                }
                // A mission with flag 2 that is not in state 2 becomes repeatable.
                if (mission.hasFlag(2) && mission.state != 2) {
                    mission.repeatable = true;
                }
                // The first win of a mission grants its secondary prize: limits[0] 0 gives
                // knowledge points {19, amount}, any other value gives an item {24, id, count}.
                if (!mission.finished) {
                    mission.finished = true;
                    if (mission.limits.length > 0) {
                        int[] rewardArgs = mission.limits;
                        if (rewardArgs[0] == 0) {
                            this.gameData.addReward(new int[]{19, rewardArgs[1]}, this.formatLabelPadded("\u526f\u8cde\u300e<co=0000C8><0></co>\u300f<1>\uff8e\uff9f\uff72\uff9d\uff84\u7372\u5f97", "\u77e5\u8b58\uff83\uff9e\uff70\uff80\t" + rewardArgs[1]));
                        } else {
                            Research research = this.gameData.items[rewardArgs[1]];
                            int rewardCount = rewardArgs[2] > 1 ? rewardArgs[2] : 1;
                            String label = this.formatLabelPadded("\u526f\u8cde\u300e<co=0000C8><0></co>\u300f", research.name);
                            if (rewardCount > 1) {
                                label = label + this.formatLabel("<0>\u500b", rewardCount);
                            }
                            this.gameData.addReward(new int[]{24, research.recordId, rewardCount}, this.formatLabelPadded("<0>\u7372\u5f97", label));
                        }
                    }
                    // Penalty events are scheduled 40 ticks apart through gameData.messages.
                    if (mission.penalties.length > 0) {
                        BuildingRecord message = new BuildingRecord(mission.penalties, 0, messageCount * 40 + 40, mission.rewardItem, magazine.title + "\t" + this.gameData.students[mission.rewardItem].name, null);
                        this.gameData.messages.addElement(message);
                        ++messageCount;
                    }
                }
                // Records the win: progress goes up, and the history arrays shift so that entry 0
                // holds this title and year.
                ++mission.progress;
                for (int shift = mission.labels.length - 1; shift > 0; --shift) {
                    mission.labels[shift] = mission.labels[shift - 1];
                    mission.counts[shift] = mission.counts[shift - 1];
                }
                mission.labels[0] = magazine.title;
                mission.counts[0] = this.gameData.record.ints[0];
            }
            // Idle units react. For trend above 0 they retreat, and on a category-7 win one in
            // four hops instead.
            Vector candidates = new Vector();
            for (int row = 0; row < this.gameData.soldierLists[0].size(); ++row) {
                Soldier soldier = (Soldier)this.gameData.soldierLists[0].elementAt(row);
                if (!soldier.isIdleNow()) continue;
                candidates.addElement(soldier);
            }
            if (trend > 0) {
                for (int row = 0; row < candidates.size(); ++row) {
                    Soldier soldier = (Soldier)candidates.elementAt(row);
                    if (!soldier.isIdleNow()) continue;
                    soldier.clearOrders();
                    if (trend == 2 && MathUtils.randomInt(4) == 0) {
                        soldier.hopType = 1;
                        soldier.hopTimer = 1;
                        continue;
                    }
                    soldier.orderRetreat();
                }
            }
            // One random unit, or one working unit without order 25 if none is idle, gets a
            // bubble: 0 with a short timer after a category-7 hop, 7 for a penalty, 0 otherwise.
            if (trend != 0) {
                if (candidates.size() == 0) {
                    for (int row = 0; row < this.gameData.soldierLists[0].size(); ++row) {
                        Soldier soldier = (Soldier)this.gameData.soldierLists[0].elementAt(row);
                        if (soldier.mode != 1 || soldier.indexOfOrder(25) != -1) continue;
                        candidates.addElement(soldier);
                    }
                }
                if (candidates.size() > 0) {
                    Soldier soldier = (Soldier)candidates.elementAt(MathUtils.randomInt(candidates.size()));
                    if (trend == 2 && soldier.hopTimer > 0) {
                        soldier.setTargetWithTimer(0, 16, 2);
                    } else if (trend < 0) {
                        soldier.setTargetWithTimer(7, 20, 5);
                    } else {
                        soldier.setTargetWithTimer(0, 20, 5);
                    }
                }
            }
            this.ceremonyOver = false;
        }
        if (this.mode2 == 0 || this.mode2 == 1) {
            this.gameData.tickSystems();
            this.gameData.refreshRates();
            // Once started, moneyBounce cycles 1 through 9 and stops when it returns to 0.
            if (this.moneyBounce > 0) {
                this.moneyBounce = (this.moneyBounce + 1) % 10;
            }
            // When the countdown reaches zero, the bounce cycle starts.
            if (this.countdown2 > 0 && --this.countdown2 == 0) {
                this.moneyBounce = 1;
            }
            // The sales-end notice lasts 160 ticks.
            if (this.activeList != null && ++this.highlightTimer >= 160) {
                this.activeList = null;
            }
            for (int k = 0; k < this.gameData.meters.length; ++k) {
                // Every meter counts up by one each tick, capped at 10000.
                this.gameData.meters[k] = Game.min(this.gameData.meters[k] + 1, 10000);
            }
        }
        // cursorFrame drives the panel slide in render2(). Mode2 0 closes it by one step per tick,
        // 1 opens it to 3, and the other states snap.
        if (this.mode2 == 0) {
            if (this.cursorFrame > 0) {
                --this.cursorFrame;
            }
        } else if (this.mode2 == 1) {
            if (this.cursorFrame < 3) {
                ++this.cursorFrame;
            }
        } else if (this.mode2 == 3) {
            this.cursorFrame = 3;
        } else if (this.mode2 == 5) {
            this.cursorFrame = 0;
        } else if (this.mode2 == 2) {
            this.cursorFrame = 3;
        } else if (this.mode2 == 4) {
            this.cursorFrame = 3;
        }
        // The ceremony runs its own tick and skips the town simulation.
        if (this.mode2 == 5) {
            return this.updateTick();
        }
        // Mode2 6 timeline: sound 18 at tick 20, speed change at 30, flag 204 at 60, and back to
        // mode2 0 at 70 with saveData.ints[12] set.
        if (this.mode2 == 6) {
            if (this.actionTimer == 20) {
                this.gameData.playSound(18);
            }
            if (this.actionTimer == 30) {
                this.gameData.setSpeed(this.gold);
            }
            if (this.actionTimer == 60) {
                this.gameData.setFlag(204);
                return true;
            }
            if (this.actionTimer == 70) {
                this.gameData.saveData.ints[12] = 1;
                this.setState(0);
                return true;
            }
        }
        if (this.mode2 == 0 || this.mode2 == 1) {
            this.phase = 12;
            // The first time the panel is fully open, flags 222 and 313 are set, so setState()
            // does not show their messages later.
            if ((this.mode2 == 3 || this.mode2 == 1 && this.cursorFrame >= 3) && !this.gameData.hasFlag(222)) {
                this.gameData.setFlag(222);
                this.gameData.setFlag(313);
            }
            // Effects move by their direction each tick and are removed beyond ±60. The loop runs
            // backward so removals are safe.
            for (int idx = this.effects.size() - 1; idx >= 0; --idx) {
                int[] effect = (int[])this.effects.elementAt(idx);
                ++effect[5];
                effect[3] = effect[3] + effect[4];
                if (effect[4] > 0 && effect[3] > 60 || effect[4] < 0 && effect[3] < -60) {
                    this.effects.removeElementAt(idx);
                }
            }
            // With tileset 2, a new effect may spawn one tick in five, moving at ±1, or ±2 with a
            // one-in-eight chance.
            if (this.gameData.record.ints[23] == 2 && MathUtils.randomInt(5) == 0) {
                int effectY = -MathUtils.randomInt(20);
                int effectX = Game.max(MathUtils.randomInt(25) - 5, 0);
                int dir = MathUtils.randomInt(2) * 2 - 1;
                if (MathUtils.randomInt(8) == 0) {
                    dir *= 2;
                }
                int startX = dir > 0 ? -40 : 40;
                boolean free = true;
                // A spawn is dropped if a nearby effect (within 6 in y and 13 in height) already
                // sits near the start going the same way, or is coming the other way and has not
                // passed.
                for (int idx = 0; idx < this.effects.size() && free; ++idx) {
                    int[] effect = (int[])this.effects.elementAt(idx);
                    if (Math.abs(effectY - effect[1]) <= 6 && Math.abs(effectX - effect[2]) <= 13) {
                        int gap = Math.abs(startX - effect[3]);
                        if (effect[4] * dir > 0 && gap < 20) {
                            free = false;
                        }
                        if (dir > 0 && effect[4] < 0 && startX - 10 < effect[3]) {
                            free = false;
                        }
                        if (dir < 0 && effect[4] > 0 && startX + 10 > effect[3]) {
                            free = false;
                        }
                    }
                }
                if (free) {
                    int[] effect = new int[]{MathUtils.randomInt(5), effectY, effectX, startX, dir, 0};
                    this.effects.addElement(effect);
                }
            }
            // Incomes are recomputed every tick.
            this.gameData.town.recalcBaseIncomes();
            for (int idx = 0; idx < this.gameData.students.length; ++idx) {
                Student student = this.gameData.students[idx];
                student.counter = Game.max(student.counter - 1, 0);
            }
            // When no facility visit is pending (record.ints[48] is -1), the first unvisited
            // sub-level with effects is scheduled in 40 to 79 ticks. Otherwise the countdown in
            // record.ints[47] runs and then fires its effects.
            if (this.gameData.record.ints[48] == -1) {
                search:
                for (int idx = 0; idx < this.gameData.cityFacilities.length; ++idx) {
                    CityFacility facility = this.gameData.cityFacilities[idx];
                    if (facility.state == 1) {
                        for (int sub = 0; sub <= facility.level && sub < facility.visited.length; ++sub) {
                            if (!facility.visited[sub]) {
                                facility.visited[sub] = true;
                                if (facility.effectTables[sub].length > 0) {
                                    this.gameData.record.ints[48] = facility.recordId;
                                    this.gameData.record.ints[49] = sub;
                                    this.gameData.record.ints[47] = MathUtils.randomInt(40) + 40;
                                    break search;
                                }
                            }
                        }
                    }
                }
            } else if (--this.gameData.record.ints[47] <= 0) {
                CityFacility facility = this.gameData.cityFacilities[this.gameData.record.ints[48]];
                int sub = this.gameData.record.ints[49];
                this.gameData.record.ints[6] = facility.index;
                this.gameData.triggerEvent(facility.effectTables[sub], true, null, null, 0);
                this.gameData.record.ints[48] = -1;
            }
            // The first type-3 building is the spawn point for the units below.
            Building stageRef = (Building)this.gameData.tileMap.objectsByType[3].elementAt(0);
            // Units 1 and 0 are respawned at the spawn point whenever missing, and sent to their
            // group's first building.
            if (this.gameData.findSoldier(1) == null) {
                int[] pos = stageRef.tile.getLayers();
                Soldier soldier = this.gameData.spawnSoldier(1, 1);
                soldier.teleport((float)pos[0], (float)pos[1], 0);
                soldier.setMode(2);
                soldier.orderMode(0);
                soldier.setCurrentTile((Building)this.gameData.tileMap.objectsByGroup[4].firstElement());
            }
            if (this.gameData.findSoldier(0) == null) {
                int[] pos = stageRef.tile.getLayers();
                Soldier soldier = this.gameData.spawnSoldier(1, 0);
                soldier.teleport((float)pos[0], (float)pos[1], 0);
                soldier.setMode(2);
                soldier.orderMode(0);
                soldier.setCurrentTile((Building)this.gameData.tileMap.objectsByGroup[6].firstElement());
                // When record.ints[69] is 1, the unit is put straight onto its tile in mode 1
                // instead of walking. The flag is cleared after all spawns.
                if (this.gameData.record.ints[69] == 1) {
                    soldier.clearOrders();
                    soldier.targetTile = soldier.currentTile;
                    int[] pos2 = soldier.currentTile.getWorldPosition();
                    soldier.teleport((float)pos2[0], (float)pos2[1], soldier.currentTile.type.id);
                    soldier.setMode(1);
                }
            }
            // Every student in state 2 without a unit gets one, placed the same way. A placed unit
            // also starts its building's progress.
            for (int idx = 0; idx < this.gameData.students.length; ++idx) {
                Student student = this.gameData.students[idx];
                if (student.state == 2 && this.gameData.findSoldier(student.recordId) == null) {
                    int[] pos = stageRef.tile.getLayers();
                    Soldier soldier = this.gameData.spawnSoldier(0, student.recordId);
                    soldier.teleport((float)pos[0], (float)pos[1], 0);
                    soldier.setMode(2);
                    soldier.setCurrentTile(student.getEvent());
                    soldier.orderMode(0);
                    if (this.gameData.record.ints[69] == 1) {
                        soldier.clearOrders();
                        soldier.targetTile = soldier.currentTile;
                        int[] pos2 = soldier.currentTile.getWorldPosition();
                        soldier.teleport((float)pos2[0], (float)pos2[1], soldier.currentTile.type.id);
                        soldier.setMode(1);
                        Building stage = soldier.targetTile;
                        stage.progress[0] = 1;
                        stage.progress[1] = 20;
                    }
                }
            }
            this.gameData.record.ints[69] = 0;
            this.tickEvents();
            // Buildings moving in (status 1) or out (status 2) count progress up to level. Then
            // the move-in finishes or the building is removed.
            for (int idx = 0; idx < this.gameData.town.facilities.size(); ++idx) {
                Building2 building = (Building2)this.gameData.town.facilities.elementAt(idx);
                if (building.status != 0) {
                    ++building.progress;
                    if (building.progress >= building.level) {
                        if (building.status == 1) {
                            this.gameData.showMessage(0, this.formatLabelPadded("<co=60,100,200><0></co>\u304c\u5b8c\u6210!!", building.getDisplayName()));
                            building.reset();
                        } else if (building.status == 2) {
                            this.gameData.showMessage(0, this.formatLabelPadded("<co=60,100,200><0></co>\u304c\u7acb\u3061\u9000\u304d\u307e\u3057\u305f", building.getDisplayName()));
                            this.gameData.town.removeBuilding(building);
                        }
                    }
                }
            }
            // at most one finished zone is handled per tick
            for (int zoneIdx = 0; zoneIdx < this.gameData.zones.length; ++zoneIdx) {
                CityZone zone = this.gameData.zones[zoneIdx];
                // A zone under work (state 2) finishes once elapsed reaches subState.
                if (zone.state != 2 || ++zone.elapsed < zone.subState) continue;
                this.gameData.flushPending();
                String zoneText = zone.name;
                Plot plot;
                // Flag 12 adds the plot and its student to the message text.
                if (zone.hasFlag(12)) {
                    plot = this.gameData.plots[zone.lastPeriod];
                    zoneText = zoneText + "\t" + plot.name + "\t" + this.gameData.students[plot.typeId].name;
                } else {
                    plot = null;
                }
                if (zone.hasFlag(4)) {
                    this.gameData.record.ints[6] = this.gameData.plots[zone.lastPeriod].typeId;
                }
                this.gameData.triggerEvent(zone.costTable, true, zoneText, null, 0);
                if (zone.hasFlag(8) && !this.gameData.hasFlag(160)) {
                    this.gameData.showMessage(160, this.gameData.plots[zone.lastPeriod].name);
                }
                if (zone.hasFlag(8) && !this.gameData.hasFlag(323)) {
                    this.gameData.showMessage(323, this.gameData.plots[zone.lastPeriod].name);
                }
                if (zone.hasFlag(4) && !this.gameData.hasFlag(324)) {
                    this.gameData.showMessage(324, this.gameData.plots[zone.lastPeriod].name);
                }
                // Flag 4 completes the plot. The zone returns to state 1, and the town gains its
                // value and slots. Linked attractions open and flagged plots are planted.
                if (zone.hasFlag(4)) {
                    zone.setState(1);
                    plot.setStage(2);
                    this.gameData.town.totalValue += plot.rate;
                    this.gameData.town.expandSlots(plot.slots);
                    for (int sub = plot.inputs.length - 1; sub >= 0; --sub) {
                        if (plot.inputs[sub] != -1) {
                            CityFacility attraction = this.gameData.cityFacilities[plot.inputs[sub]];
                            if (attraction.state == 0) {
                                attraction.setState(1);
                            }
                        }
                    }
                    for (int sub = 0; sub < plot.active.length; ++sub) {
                        if (plot.active[sub]) {
                            Plot other = this.gameData.plots[sub];
                            if (other.stage == 0) {
                                other.plant();
                            }
                        }
                    }
                } else if (zone.hasFlag(2)) {
                    zone.setState(3);
                } else {
                    zone.setState(4);
                    if (zone.moveCount < zone.rate) {
                        zone.cooldown = zone.durationDays * 24 * 60 * 60 / 540;
                    }
                }
                // Slots and incomes are rebuilt before the result dialog opens.
                this.gameData.town.rebuildSlots();
                this.gameData.town.recalcBaseIncomes();
                MenuScreen dialog = MenuScreen.create(this.formatLabelPadded("<0>\u3092\u5b9f\u65bd", zone.name));
                if (dialog != null) {
                    this.chainTo(dialog);
                }
                if (zone.hasFlag(4)) {
                    this.gameData.showMessage(250, plot.name + "\t" + this.gameData.students[plot.typeId].name);
                    for (int sub = 0; sub < plot.inputs.length; ++sub) {
                        if (plot.inputs[sub] != -1) {
                            CityFacility attraction = this.gameData.cityFacilities[plot.inputs[sub]];
                            attraction.activate();
                            MenuScreen effectDialog = new MenuScreen(39);
                            effectDialog.facility = attraction;
                            this.chainTo(effectDialog);
                        }
                    }
                    this.gameData.showMessage(251, plot.name + "\t" + this.gameData.students[plot.typeId].name);
                }
                if (zone.hasFlag(2) && !this.gameData.hasFlag(293)) {
                    this.gameData.showMessage(293, zone.name);
                }
                break;
            }
            // Every pending event's timer counts down. The first ready one starts only when the
            // event queue is empty, and at most one starts per tick.
            int pendingIdx = -1;
            for (int i = 0; i < this.gameData.pendingEvents.size(); ++i) {
                Object[] descriptor = (Object[])this.gameData.pendingEvents.elementAt(i);
                int[] timing = (int[])descriptor[3];
                if (timing[1] > 0) {
                    --timing[1];
                }
                if (pendingIdx == -1 && timing[1] <= 0) {
                    pendingIdx = i;
                }
            }
            if (this.gameData.eventQueue.size() == 0 && pendingIdx != -1) {
                Object[] descriptor = (Object[])this.gameData.pendingEvents.elementAt(pendingIdx);
                this.gameData.pendingEvents.removeElementAt(pendingIdx);
                String pendingText = (String)descriptor[2];
                // An empty text starts the script with true; any text is also shown as a message
                // of the stored kind.
                this.gameData.startScript((int[])descriptor[0], pendingText.length() == 0);
                if (pendingText.length() > 0) {
                    int pendingKind = (Integer)descriptor[1];
                    int[] timing = (int[])descriptor[3];
                    if (pendingKind == 2) {
                        this.gameData.showMessage(pendingKind, pendingText);
                    } else {
                        this.gameData.showMessage(pendingKind, pendingText);
                    }
                }
            }
            // Scheduled messages count originY down. At zero their event fires with the stored
            // level, and the entry is removed in place.
            int messageTotal = this.gameData.messages.size();
            for (int row = 0; row < messageTotal; ++row) {
                BuildingRecord entry = (BuildingRecord)this.gameData.messages.elementAt(row);
                // a record bound to a tick waits until that tick comes
                if (entry.originX != -1) {
                    if (tickValue != entry.originX) {
                        continue;
                    }
                    entry.originX = -1;
                }
                // Each tick past the bound tick counts the delay down.
                --entry.originY;
                if (entry.originY <= 0) {
                    this.gameData.messages.removeElementAt(row);
                    this.gameData.record.ints[6] = entry.level;
                    this.gameData.record.ints[7] = -1;
                    this.gameData.triggerEvent(entry.footprint, true, entry.label, entry.params, entry.rotation);
                    // Steps back so the entry that moved into this index is not skipped.
                    --row;
                    --messageTotal;
                }
            }
            this.phase = 13;
            // UI animations advance only once per frame.
            if (frames == 0) {
                this.gameData.ui.animations[3].advance();
                this.gameData.ui.animations[4].advance();
            }
            // Group 1 is rescanned from its start every tick, while other groups resume where they
            // stopped. After an unlock, the next scan waits 40 to 79 ticks.
            this.gameData.rotations[1] = 0;
            if (this.gameData.eventCountdown <= 0) {
                int[] rotations = this.gameData.rotations;
                scan:
                for (int group = 1; group < this.gameData.entities.length; ++group) {
                    Entity[] entities = this.gameData.entities[group];
                    while (rotations[group] < entities.length) {
                        Entity entity = entities[rotations[group]];
                        if (entity.isAvailable() && entity.tryUnlock()) {
                            this.gameData.eventCountdown = MathUtils.randomInt(40) + 40;
                            break scan;
                        }
                        ++rotations[group];
                    }
                }
            } else {
                --this.gameData.eventCountdown;
            }
            // Runs the calendar and everything tied to time.
            this.advanceTime();
            this.phase = 14;
            // game time is kept as year, month, week and seconds; one tick is 540 seconds
            if (this.gameData.record.ints[45] != this.gameData.record.ints[0] && this.gameData.record.ints[1] == 2 && this.gameData.record.ints[2] == 3 && this.gameData.record.ints[3] + 540 >= 86400) {
                this.gameData.record.ints[74] = 1;
            }
            int yearNow = this.gameData.record.ints[0];
            int yearPart = this.gameData.record.ints[1];
            int dayNow = this.gameData.record.ints[2];
            int secondNow = this.gameData.record.ints[3];
            // From month 2, week 3 of year 2 onward, these dialogs are shown. The last one carries
            // focus 100, which the start of this method handles by opening UrlConfig.homeUrl and
            // closing every scene.
            if (yearNow > 2 || yearNow == 2 && yearPart > 2 || yearNow == 2 && yearPart == 2 && dayNow == 3 && secondNow + 540 >= 86400) {
                this.chainTo(MenuScreen.create(this.getLabel("\u304a\u3064\u304b\u308c\u3055\u307e\u3067\u3057\u305f\u3002\n\u3053\u3053\u3067Lite\u7248\u306f\u7d42\u4e86\u3068\u306a\u308a\u307e\u3059")));
                this.chainTo(MenuScreen.create(this.getLabel("\u306a\u304a\u88fd\u54c1\u7248\u3067\u306f\u5e74\u6570\u5236\u9650\u306a\u304f\u5fc3\u3086\u304f\u307e\u3067\u30b2\u30fc\u30e0\u304c\u904a\u3079\u3001\u96a3\u753a\u3068\u306e\u5408\u4f75\u3082\u53ef\u80fd\u3067\u3059\u3002")));
                this.chainTo(MenuScreen.create(this.getLabel("\u3053\u306e\u3042\u3068\u6b63\u5f0f\u7248\u306e\u30b5\u30a4\u30c8\u306b\u30a2\u30af\u30bb\u30b9\u3059\u308b\u3053\u3068\u304c\u51fa\u6765\u307e\u3059\u3002")));
                pendingRequest = MenuScreen.create(this.getLabel("\u305d\u308c\u3067\u306f\u307e\u305f\u4f1a\u3044\u307e\u3057\u3087\u3046\u3002"));
                pendingRequest.focus = 100;
                return this.chainTo(pendingRequest);
            }
            // On the last tick of month 2, day 3 of year 19, the game is marked finished, the
            // board is reset and menu 16 opens. A pending payout is delayed to 20 ticks.
            if (this.gameData.record.ints[10] == 0 && this.gameData.record.ints[0] == 19 && this.gameData.record.ints[1] == 2 && this.gameData.record.ints[2] == 3 && this.gameData.record.ints[3] + 540 >= 86400) {
                if (this.gameData.record.ints[74] > 0) {
                    this.gameData.record.ints[74] = 20;
                }
                this.gameData.record.ints[10] = 1;
                this.gameData.saveData.ints[11] = 1;
                this.gameData.resetBoard();
                this.gameData.showMessage(101, this.gameData.record.strings[0] + "\t20", null);
                return this.chainTo(new MenuScreen(16));
            }
            // The payout rolls an amount, shows message 193 and records the year paid.
            if (this.gameData.record.ints[74] > 0 && --this.gameData.record.ints[74] <= 0) {
                int amount = this.gameData.rollAmount();
                this.gameData.showMessage(193, this.formatWithUnit(amount, "\u4e07\u5186"), new int[]{-amount});
                this.gameData.record.ints[45] = this.gameData.record.ints[0];
                if (!this.gameData.hasFlag(302)) {
                    this.gameData.showMessage(302, this.formatWithUnit(amount, "\u4e07\u5186"), new int[]{amount});
                }
            }
            this.phase = 15;
            // The rest runs only while the screen accepts input.
            if (!this.canProceed()) {
                return true;
            }
            this.phase = 133;
            // Once flag 4 is set, record.ints[72] counts ticks. At 3600 it sets flag 312 and
            // stops.
            if (this.gameData.record.ints[72] != -1 && this.gameData.hasFlag(4)) {
                ++this.gameData.record.ints[72];
                if (this.gameData.record.ints[72] >= 3600) {
                    this.gameData.setFlag(312);
                    this.gameData.record.ints[72] = -1;
                }
            }
            // record.ints[75] counts down a call of the selected student to the stage. It acts at
            // 0 when no unit exists, or at 20 when one does.
            if (this.gameData.record.ints[75] >= 0) {
                --this.gameData.record.ints[75];
                Student student = this.gameData.students[this.gameData.selectedIndex];
                Soldier soldier = this.gameData.findSoldier(student.recordId);
                if (soldier == null && this.gameData.record.ints[75] == 0 || soldier != null && this.gameData.record.ints[75] == 20) {
                    if (student.state == 0) {
                        student.setState(1);
                    }
                    Building stage = (Building)this.gameData.tileMap.objectsByGroup[3].firstElement();
                    int facing = stage.getRotation();
                    int tileRow;
                    int tileCol;
                    // The stage front is the tile below the centre when the stage faces 2, and to
                    // its right otherwise. Example: a 3-wide stage at (10, 5) facing 2 gives
                    // column 9, row 6.
                    if (facing == 2) {
                        tileCol = stage.tile.x - (stage.getWidth() - 1) / 2;
                        tileRow = stage.tile.y + 1;
                    } else {
                        tileCol = stage.tile.x + 1;
                        tileRow = stage.tile.y - (stage.getHeight() - 1) / 2;
                    }
                    Tile frontTile = this.gameData.tileMap.tiles[tileRow][tileCol];
                    // Students not on duty walk up, face the stage and idle. On-duty students
                    // march instead.
                    if (student.state != 2) {
                        if (this.gameData.canAfford(0L)) {
                            if (soldier == null) {
                                soldier = this.gameData.spawnSoldier(0, student.recordId);
                                int[] pos = ((Building)this.gameData.tileMap.objectsByType[3].firstElement()).tile.getLayers();
                                soldier.teleport((float)pos[0], (float)pos[1], 0);
                            }
                            soldier.setMode(0);
                            soldier.targetTile = null;
                            if (soldier.indexOfOrder(27) == -1) {
                                soldier.clearOrders();
                                soldier.orderMoveRaw(frontTile.getLayers());
                                soldier.orderFace((facing + 2) % 4);
                                soldier.orderIdle();
                            }
                        }
                    } else if (this.gameData.canAfford(0L) && soldier != null) {
                        soldier.clearOrders();
                        soldier.setMode(0);
                        soldier.orderMoveRaw(frontTile.getLayers());
                        soldier.orderFace((facing + 2) % 4);
                        soldier.orderMarch();
                    }
                }
            }
            // Every unit updates, last first.
            try {
                for (int idx = this.gameData.soldiers.size() - 1; idx >= 0; --idx) {
                    ((Soldier)this.gameData.soldiers.elementAt(idx)).update();
                }
            }
            catch (Exception e) {
                throw e;
            }
            this.phase = 134;
            Vector pendingSoldiers;
            try {
                pendingSoldiers = null;
                // Units whose decideNextOrder() returns false are collected and removed after the
                // loop, so the list is not changed during it.
                for (int idx = this.gameData.soldiers.size() - 1; idx >= 0; --idx) {
                    Soldier soldier = (Soldier)this.gameData.soldiers.elementAt(idx);
                    if (!soldier.decideNextOrder()) {
                        if (pendingSoldiers == null) {
                            pendingSoldiers = new Vector();
                        }
                        pendingSoldiers.addElement(soldier);
                    } else {
                        soldier.recordPosition();
                    }
                }
            }
            catch (Exception e) {
                throw e;
            }
            this.phase = 135;
            if (pendingSoldiers != null) {
                for (int idx = 0; idx < pendingSoldiers.size(); ++idx) {
                    try {
                        this.gameData.removeSoldier((Soldier)pendingSoldiers.elementAt(idx));
                    }
                    catch (Exception e) {
                    }
                }
            }
            // Change notices are off while the active buildings update. An entry that throws is
            // dropped, and the index steps back to stay in step.
            this.gameData.tileMap.visible = false;
            for (int idx = 0; idx < this.gameData.tileMap.activeObjects.size(); ++idx) {
                try {
                    ((Building)this.gameData.tileMap.activeObjects.elementAt(idx)).update();
                }
                catch (Exception e) {
                    this.gameData.tileMap.activeObjects.removeElementAt(idx);
                    --idx;
                }
            }
            this.gameData.tileMap.visible = true;
            // Type-1 magazine in production.
            if (this.gameData.magazine != null && this.gameData.magazine.type == 1) {
                Magazine magazine = this.gameData.magazine;
                // Non-zero change flags count 1 to 9 and then stop at 0. drawList() uses them for
                // the value bounce.
                for (int r = 0; r < magazine.changedFlags.length; ++r) {
                    for (int c = 0; c < magazine.changedFlags[r].length; ++c) {
                        if (magazine.changedFlags[r][c] != 0) {
                            magazine.changedFlags[r][c] = (magazine.changedFlags[r][c] + 1) % 10;
                        }
                    }
                }
                // Pending score events ease in on every second tick, by at most 5, 4, 3, 2 or 1
                // depending on how much is left. Example: 45 left moves by 4.
                for (int changedIndex = 0; changedIndex < magazine.events.length; ++changedIndex) {
                    if (magazine.events[changedIndex][0] != -1 && magazine.events[changedIndex][1] != 0) {
                        int[] ev = magazine.events[changedIndex];
                        magazine.eventFlags[changedIndex]++;
                        if (magazine.eventFlags[changedIndex] % 2 == 0) {
                            int absVal = Math.abs(ev[1]);
                            int delta = Game.min(absVal > 50 ? 5 : (absVal > 40 ? 4 : (absVal > 30 ? 3 : (absVal > 20 ? 2 : 1))), absVal);
                            if (ev[1] < 0) {
                                delta = -delta;
                            }
                            ev[1] -= delta;
                            magazine.adjustScore(ev[0], delta);
                        }
                    }
                }
                // Counts units of both staff selections that are at work (mode 1).
                int[] idleIds = this.gameData.selectedIds(0);
                int idleA = 0;
                for (int k = 0; k < idleIds.length; ++k) {
                    Soldier soldier = this.gameData.findSoldier(idleIds[k]);
                    if (soldier != null && soldier.mode == 1) {
                        ++idleA;
                    }
                }
                int[] reserveIds = this.gameData.selectedIds(1);
                int idleB = 0;
                for (int k = 0; k < reserveIds.length; ++k) {
                    Soldier soldier = this.gameData.findSoldier(reserveIds[k]);
                    if (soldier != null && soldier.mode == 1) {
                        ++idleB;
                    }
                }
                int idleTotal = idleA + idleB;
                if (magazine.phase == 1) {
                    // Work gained per tick by staff at work: 0, 10 for up to 2, 15 for up to 4, 20
                    // for up to 6, 25 beyond. Example: 3 give 15. Nothing is gained while a
                    // milestone is pending.
                    int gain = idleTotal <= 0 ? 0 : (idleTotal <= 2 ? 10 : (idleTotal <= 4 ? 15 : (idleTotal <= 6 ? 20 : 25)));
                    if (magazine.marker != -1) {
                        gain = 0;
                    }
                    // Slot countdowns: at 1 a first-time message is shown. At 0 the upgrade's
                    // level becomes the slot's threshold, and kinds 2 to 4 queue a score event on
                    // scores 0 to 2.
                    for (int s = 0; s < magazine.status.length; ++s) {
                        if (magazine.slotIds[s] != -1 && magazine.status[s] != -1 && magazine.status[s] != 0) {
                            CityUpgrade upgrade = this.gameData.cityUpgrades[magazine.slotIds[s]];
                            magazine.status[s]--;
                            if (magazine.status[s] == 1 && !this.gameData.hasFlag(180)) {
                                this.gameData.showMessage(180, upgrade.name);
                            }
                            if (magazine.status[s] == 0) {
                                magazine.timeLimits[s] = upgrade.currentLevel;
                                int[] rollInfo = upgrade.levelRange();
                                int rollKind = rollInfo[0];
                                if (rollKind == 2 || rollKind == 3 || rollKind == 4) {
                                    int rollSlot = 0;
                                    if (rollKind == 2) {
                                        rollSlot = 0;
                                    }
                                    if (rollKind == 3) {
                                        rollSlot = 1;
                                    }
                                    if (rollKind == 4) {
                                        rollSlot = 2;
                                    }
                                    magazine.events[s][0] = rollSlot;
                                    magazine.events[s][1] = rollInfo[1];
                                    magazine.eventFlags[s] = 0;
                                }
                            }
                        }
                    }
                    if (gain > 0) {
                        // While no work is done yet, an experienced reserve unit may get bubble
                        // 14: always if meter 14 exceeds 10000, otherwise one time in three.
                        if (magazine.bonusA == 0) {
                            Vector eligible = new Vector();
                            for (int k = 0; k < reserveIds.length; ++k) {
                                Soldier soldier = this.gameData.findSoldier(reserveIds[k]);
                                if (soldier != null && soldier.mode == 1 && this.gameData.students[reserveIds[k]].total > 4) {
                                    eligible.addElement(soldier);
                                }
                            }
                            if (eligible.size() > 0 && (this.gameData.meters[14] > 10000 || MathUtils.randomInt(3) == 0)) {
                                ((Soldier)eligible.elementAt(MathUtils.randomInt(eligible.size()))).setTargetWithTimer(14, 20, MathUtils.randomInt(10) + 2);
                            }
                        }
                        int prevBonus = magazine.bonusA;
                        // Work is capped at bonusB. Crossing a slot's percentage delivers its
                        // upgrade, crossing a section levels the topic or genre, and 40, 80 and
                        // 100 percent set markers 0, 1 and 2. Example: bonusB 1000 going from 390
                        // to 405 crosses 40.
                        magazine.bonusA = Game.min(gain + magazine.bonusA, magazine.bonusB);
                        if (prevBonus != magazine.bonusA) {
                            int prevPct = prevBonus * 100 / magazine.bonusB;
                            int percTotal = magazine.bonusA * 100 / magazine.bonusB;
                            for (int s = 0; s < magazine.slotIds.length; ++s) {
                                if (magazine.slotIds[s] != -1) {
                                    CityUpgrade upgrade = this.gameData.cityUpgrades[magazine.slotIds[s]];
                                    if (prevPct < magazine.timeLimits[s] && magazine.timeLimits[s] <= percTotal) {
                                        if (!upgrade.isMaxLevel()) {
                                            upgrade.remaining += upgrade.costValue();
                                            if (upgrade.remaining >= upgrade.thresholdForLevel()) {
                                                upgrade.upgrade();
                                            }
                                        }
                                        this.gameData.showMessage(0, this.formatLabelPadded("<co=60,100,200><0></co>\u304c\u5c4a\u304d\u307e\u3057\u305f", upgrade.name));
                                        magazine.status[s] = 10;
                                    }
                                }
                            }
                            for (int s = magazine.sections.size() - 1; s >= 0; --s) {
                                int[] section = (int[])magazine.sections.elementAt(s);
                                if (prevPct < section[0] && section[0] <= percTotal) {
                                    magazine.sections.removeElementAt(s);
                                    if (section[1] == 0) {
                                        Facility2 facility2 = this.gameData.facilities2[magazine.topicIndex];
                                        if (!facility2.isAtMax()) {
                                            facility2.cooldown += Facility2.getLimit();
                                            if (facility2.cooldown >= facility2.getBonus()) {
                                                facility2.levelUp();
                                            }
                                        }
                                    } else if (section[1] == 1) {
                                        Rank rank = this.gameData.ranks[magazine.genreIndex];
                                        if (!rank.isVeteran()) {
                                            rank.ticks += Rank.getLimit();
                                            if (rank.ticks >= rank.getRankBonus()) {
                                                rank.advanceRank();
                                            }
                                        }
                                    }
                                }
                            }
                            if (prevPct < 40 && 40 <= percTotal) {
                                magazine.marker = 0;
                                magazine.reserve = 0;
                            } else if (prevPct < 80 && 80 <= percTotal) {
                                magazine.marker = 1;
                                magazine.reserve = 0;
                            } else if (magazine.bonusA >= magazine.bonusB) {
                                magazine.marker = 2;
                                magazine.reserve = 0;
                            }
                        }
                    }
                }
                // In proofreading (phase 2), reaching 0 sets marker 3 and sends one random ready
                // unit to record.
                if (magazine.phase == 2 && magazine.scores[3] <= 0 && magazine.marker == -1) {
                    Vector withBonus = new Vector();
                    for (int k = 0; k < this.gameData.students.length; ++k) {
                        Student student = this.gameData.students[k];
                        if (student.state == 2) {
                            Soldier soldier = this.gameData.findSoldier(student.recordId);
                            if (soldier != null && soldier.mode == 1 && withBonus.indexOf(soldier) == -1) {
                                withBonus.addElement(soldier);
                            }
                        }
                    }
                    Vector readySoldiers = new Vector();
                    for (int k = 0; k < withBonus.size(); ++k) {
                        Soldier soldier = (Soldier)withBonus.elementAt(k);
                        if (soldier.isIdleNow() || soldier.indexOfOrder(16) != -1) {
                            soldier.clearOrders();
                        }
                        if (soldier.mode == 1 && soldier.orders.size() == 0) {
                            soldier.countAttacking();
                            readySoldiers.addElement(soldier);
                            soldier.targetId = -1;
                        }
                    }
                    if (readySoldiers.size() > 0) {
                        ((Soldier)readySoldiers.elementAt(MathUtils.randomInt(readySoldiers.size()))).orderRecord();
                    }
                    magazine.marker = 3;
                    magazine.reserve = 0;
                }
                magazine.counter++;
            }
            // A pending milestone waits until every unit is free and the magazine is finished for
            // 30 ticks in a row.
            if (this.gameData.isMagazineActive() && this.gameData.magazine.marker != -1) {
                Magazine magazine = this.gameData.magazine;
                boolean allIdle = true;
                for (int k = 0; k < this.gameData.soldierLists[0].size(); ++k) {
                    Soldier soldier = (Soldier)this.gameData.soldierLists[0].elementAt(k);
                    if (soldier.mode == 0 || soldier.mode == 1) {
                        if (soldier.mode == 1 && soldier.isIdleNow()) {
                            soldier.clearOrders();
                        }
                        // Units with order 23, or whose current order is 24 or 25, count as busy.
                        // Guard orders 15 to 17 are dropped unless the unit is retreating, in
                        // which case it counts as busy.
                        check: {
                            if (soldier.indexOfOrder(23) == -1) {
                                int[] guard = soldier.findOrder(15);
                                if (guard == null) {
                                    guard = soldier.findOrder(16);
                                }
                                if (guard == null) {
                                    guard = soldier.findOrder(17);
                                }
                                if (guard != null) {
                                    if (soldier.isRetreating()) {
                                        break check;
                                    }
                                    soldier.clearOrders();
                                }
                                int orderType = soldier.currentOrderType();
                                if (orderType != 24 && orderType != 25) {
                                    continue;
                                }
                            }
                        }
                        allIdle = false;
                    }
                }
                Soldier soldier1 = this.gameData.findSoldier(1);
                if (soldier1 != null && soldier1.mode == 1) {
                    soldier1.clearOrders();
                }
                Soldier soldier0 = this.gameData.findSoldier(0);
                if (soldier0 != null && soldier0.mode == 1) {
                    soldier0.clearOrders();
                }
                if (magazine.isFinished() && allIdle) {
                    magazine.reserve++;
                } else {
                    magazine.reserve = 0;
                }
                // Students counted as pending: those in state 1 with flag 8, and those on duty
                // that are not pending.
                if (magazine.reserve >= 30) {
                    int pendingCount = 0;
                    for (int k = 0; k < this.gameData.students.length; ++k) {
                        Student student = this.gameData.students[k];
                        if (student.state == 1 && student.hasFlag(8) || student.state == 2 && !student.pending) {
                            ++pendingCount;
                        }
                    }
                    Vector openTargets = null;
                    int doneCount = 0;
                    // Markers 0 and 1 open a staffing dialog. When exactly one student is open and
                    // at least one is done, a dialog for that student opens instead. With nobody
                    // pending the marker is kept.
                    if (magazine.marker == 0 || magazine.marker == 1) {
                        openTargets = new Vector();
                        for (int k = 0; k < this.gameData.students.length; ++k) {
                            Student student = this.gameData.students[k];
                            if (student.state == 2) {
                                if (student.pending) {
                                    ++doneCount;
                                } else {
                                    openTargets.addElement(student);
                                }
                            }
                        }
                    }
                    boolean keepMarker = false;
                    if (magazine.marker == 0) {
                        if (pendingCount <= 0) {
                            keepMarker = true;
                        } else if (openTargets.size() == 1 && doneCount > 0) {
                            Student student = (Student)openTargets.firstElement();
                            MenuScreen dlg2 = new MenuScreen(32);
                            dlg2.magazine = this.gameData.magazine;
                            dlg2.currentEntry = student;
                            dlg2.publishMode = 1;
                            this.chainTo(dlg2);
                            this.gameData.record.ints[70] = student.recordId;
                        } else {
                            MenuScreen dlg2 = new MenuScreen(30);
                            dlg2.magazine = magazine;
                            this.chainTo(dlg2);
                        }
                    } else if (magazine.marker == 1) {
                        if (pendingCount <= 0) {
                            keepMarker = true;
                        } else if (openTargets.size() == 1 && doneCount > 0) {
                            Student student = (Student)openTargets.firstElement();
                            MenuScreen dlg2 = new MenuScreen(33);
                            dlg2.magazine = this.gameData.magazine;
                            dlg2.currentEntry = student;
                            dlg2.publishMode = 1;
                            this.chainTo(dlg2);
                            this.gameData.record.ints[71] = student.recordId;
                        } else {
                            MenuScreen dlg2 = new MenuScreen(31);
                            dlg2.magazine = magazine;
                            this.chainTo(dlg2);
                        }
                    } else if (magazine.marker == 2) {
                        // Marker 2 moves the magazine to proofreading and sets flag 303 on the
                        // first pass and flag 128 afterwards.
                        magazine.applyPhaseDefault(2);
                        magazine.setSeason(2);
                        if (magazine.scores[3] > 0) {
                            if (!this.gameData.hasFlag(303)) {
                                this.gameData.setFlag(303);
                            } else {
                                this.gameData.setFlag(128);
                            }
                        }
                    } else if (magazine.marker == 3) {
                        // Marker 3 finishes production: the magazine is released from
                        // gameData.magazine and dialog 50 opens.
                        this.gameData.showMessage(123, magazine.getLabel());
                        magazine = this.gameData.magazine;
                        this.gameData.magazine = null;
                        magazine.applyPhaseDefault(0);
                        magazine.setSeason(0);
                        MenuScreen dlg2 = new MenuScreen(50);
                        dlg2.magazine = magazine;
                        this.chainTo(dlg2);
                    }
                    if (!keepMarker) {
                        magazine.marker = -1;
                        magazine.reserve = 0;
                    }
                }
            }
            // Updates the first three magazines by type: 3 printing, 4 waiting for release, 5 on
            // sale, 6 sale ended.
            for (int slot = 0; slot < this.gameData.magazines.size() && slot < 3; ++slot) {
                Magazine magazine = (Magazine)this.gameData.magazines.elementAt(slot);
                int kind = magazine == null ? -1 : magazine.type;
                if (kind == 3) {
                    // The printing scene fills in over its period and empties over its last 45
                    // ticks.
                    int limitY = magazine.periodEnd - 45;
                    for (int r2 = magazine.records.size() - 1; r2 >= 0; --r2) {
                        int[] rec = (int[])magazine.records.elementAt(r2);
                        if (rec[0] == 0) {
                            if (magazine.periodStart < 10) {
                                int[] baseRec = magazine.findBestRecords();
                                rec[2] -= 2;
                                rec[4] = 8;
                                rec[5] = this.gameData.spriteIndex(rec[4], rec[8]);
                                if (rec[2] < baseRec[2]) {
                                    rec[2] = baseRec[2];
                                    rec[4] = 4;
                                    rec[5] = 0;
                                }
                            } else if (magazine.periodStart < 15) {
                                rec[4] = 4;
                                rec[5] = 0;
                            } else if (magazine.periodStart < 20) {
                                rec[4] = 5;
                                rec[5] = 0;
                            } else if (magazine.periodStart < 25) {
                                rec[4] = 26;
                                rec[5] = 1;
                            } else if (magazine.periodStart < limitY) {
                                rec[4] = 26;
                                rec[5] = rec[8] / 2 % 3 + 1;
                            } else if (magazine.periodStart < limitY + 5) {
                                rec[4] = 5;
                                rec[5] = 0;
                            } else if (magazine.periodStart < limitY + 10) {
                                rec[4] = 4;
                                rec[5] = 0;
                            } else {
                                rec[2] -= 2;
                                rec[4] = 8;
                                rec[5] = this.gameData.spriteIndex(rec[4], rec[8]);
                            }
                            // Near the end, panel records are removed one by one, and none are
                            // added in the last 5 ticks.
                            boolean adding = true;
                            if (magazine.periodStart >= limitY) {
                                int rel = magazine.periodStart - limitY;
                                if (rel == 1) {
                                    magazine.records.removeElement(magazine.findRecord(1, 0));
                                } else if (rel == 3) {
                                    magazine.records.removeElement(magazine.findRecord(1, 1));
                                } else if (rel >= 5) {
                                    adding = false;
                                }
                            }
                            // After 25 ticks panels appear: one at 26, one at 28, then one every 3
                            // ticks from 30.
                            if (magazine.periodStart < limitY && adding) {
                                int rel = magazine.periodStart - 25;
                                if (rel == 1) {
                                    magazine.addRecord(1, 0, 0, 46, 0);
                                } else if (rel == 3) {
                                    magazine.addRecord(1, 1, 0, 46, 3);
                                } else if (rel >= 5) {
                                    rel -= 5;
                                    if (rel % 3 == 0) {
                                        magazine.addRecord(1, 2, 0, 46, 6);
                                    }
                                }
                            }
                        } else if (rec[0] == 1) {
                            if (rec[1] == 0) {
                                rec[5]++;
                                if (rec[5] >= 3) {
                                    rec[5] = 0;
                                }
                            } else if (rec[1] == 1) {
                                rec[5]++;
                                if (rec[5] >= 6) {
                                    rec[5] = 3;
                                }
                            } else {
                                rec[2] -= 3;
                                if (rec[2] < -60) {
                                    magazine.records.removeElementAt(r2);
                                }
                            }
                        }
                        rec[8]++;
                    }
                    // At the end of printing, the wait until release is computed in ticks of 540
                    // seconds. Example: two days ahead gives 320.
                    if (++magazine.periodStart >= magazine.periodEnd) {
                        int nowSeconds = ((this.gameData.record.ints[0] * 12 + this.gameData.record.ints[1]) * 4 + this.gameData.record.ints[2]) * 24 * 60 * 60 + this.gameData.record.ints[3];
                        int ticksToRelease = (((magazine.price / 1000 * 12 + magazine.price % 1000 / 10) * 4 + magazine.price % 10) * 24 * 60 * 60 - nowSeconds) / 540;
                        magazine.periodStart = 0;
                        magazine.periodEnd = ticksToRelease;
                        magazine.setType(4);
                        magazine.records = new Vector();
                    }
                } else if (kind == 4) {
                    // Release is due once the date code (year * 1000 + month * 10 + day) reaches
                    // price. It opens 8 sales samples.
                    if (this.gameData.record.ints[0] * 1000 + this.gameData.record.ints[1] * 10 + this.gameData.record.ints[2] >= magazine.price) {
                        magazine.periodStart = 0;
                        magazine.periodEnd = 640;
                        magazine.sampleTimes = new int[8];
                        magazine.sampleValues = new int[8];
                        magazine.sectionIds = new int[8];
                        magazine.computeSales();
                        magazine.setType(5);
                    }
                } else if (kind == 5 || kind == 6) {
                    if (kind == 5) {
                        // lowB is the current sample and lowA the seconds into it.
                        if (magazine.lowB < magazine.sampleValues.length && magazine.sampleValues[magazine.lowB] != -1) {
                            magazine.lowA += 540;
                            // 21600 seconds into the first sale, dialog 35 opens once.
                            if (!this.gameData.hasFlag(285) && magazine.lowA >= 21600) {
                                this.gameData.setFlag(285);
                                int[] bonusGrid = new int[10];
                                bonusGrid[1] = 3;
                                bonusGrid[0] = 5;
                                bonusGrid[3] = 9;
                                bonusGrid[2] = 9;
                                bonusGrid[5] = 8;
                                bonusGrid[4] = 10;
                                bonusGrid[7] = 8;
                                bonusGrid[6] = 8;
                                bonusGrid[9] = 6;
                                bonusGrid[8] = 4;
                                MenuScreen bonusDialog = new MenuScreen(35);
                                bonusDialog.itemIds = bonusGrid;
                                this.chainTo(bonusDialog);
                            }
                            // basePoints drop by one every 20 ticks.
                            if (magazine.basePoints > 0 && ++magazine.extraPoints >= 20) {
                                --magazine.basePoints;
                                magazine.extraPoints = 0;
                            }
                            int elapsedTicks = magazine.lowA / 540;
                            // At tick 120 of the first sample, a series of 3 or more consecutive
                            // same-topic issues cuts future samples by the series length. A
                            // negative bonus divides them by 5.
                            if (magazine.lowB == 0 && elapsedTicks == 120) {
                                if (magazine.bonus >= 0) {
                                    int sameCount = 1;
                                    for (int s = 1; s < this.gameData.magazines.size(); ++s) {
                                        Magazine other = (Magazine)this.gameData.magazines.elementAt(s);
                                        if (other.topicIndex != magazine.topicIndex || other.genreIndex != magazine.genreIndex || other.authorIndex != magazine.authorIndex) break;
                                        ++sameCount;
                                    }
                                    if (sameCount >= 3) {
                                        this.gameData.setFlag(296);
                                        MenuScreen groupDialog = this.gameData.makeDialogForGroup(2 - sameCount);
                                        if (groupDialog != null) {
                                            this.chainTo(groupDialog);
                                        }
                                        for (int s = magazine.lowB + 1; s < magazine.sampleValues.length; ++s) {
                                            if (sameCount == 3) {
                                                magazine.sampleValues[s] /= 2;
                                            } else if (sameCount == 4) {
                                                magazine.sampleValues[s] /= 3;
                                            } else if (sameCount == 5) {
                                                magazine.sampleValues[s] /= 4;
                                            } else {
                                                magazine.sampleValues[s] /= 5;
                                            }
                                        }
                                    }
                                } else {
                                    this.gameData.setFlag(297);
                                    MenuScreen groupDialog = this.gameData.makeDialogForGroup(magazine.bonus);
                                    if (groupDialog != null) {
                                        this.chainTo(groupDialog);
                                    }
                                    for (int s = magazine.lowB + 1; s < magazine.sampleValues.length; ++s) {
                                        magazine.sampleValues[s] /= 5;
                                    }
                                }
                            }
                            // The highA test passes on every tick, so sales are added each tick.
                            if (magazine.lowA > Magazine.daySeconds() || ++magazine.highA % 1 == 0) {
                                // gainA is the sample's target so far, plus its bonus, minus what
                                // has already sold. gainB adds up to 10 percent from basePoints.
                                // Example: 200 at 20 points adds 20.
                                int gainA = magazine.sectionIds[magazine.lowB] + Tween.interpolate(0, magazine.sampleValues[magazine.lowB], Magazine.daySeconds(), magazine.lowA, 25) - magazine.sampleTimes[magazine.lowB];
                                int gainB = Tween.interpolate(0, 10, 20, magazine.basePoints, 0) * gainA / 100;
                                int gainSum = gainA + gainB;
                                if (gainSum > 0) {
                                    magazine.sampleTimes[magazine.lowB] += gainSum;
                                    magazine.sectionIds[magazine.lowB] += gainB;
                                    int pageGain = Magazine.pageCost(gainSum, magazine.printRun);
                                    magazine.revenue += (long)pageGain;
                                    magazine.printRun += gainSum;
                                    this.gameData.record.longs[4] += (long)gainSum;
                                    this.gameData.record.longs[5] += (long)gainSum;
                                    this.gameData.record.ints[27] += pageGain;
                                    // Revenue collects in record.ints[27], and whole units of
                                    // 10000 move into funds. Example: 9500 plus 1200 pays 1 and
                                    // keeps 700.
                                    int wholeUnits = this.gameData.record.ints[27] / 10000;
                                    this.gameData.record.ints[27] %= 10000;
                                    this.gameData.addFunds((long)wholeUnits, 1);
                                    // A new best print run updates the record and names the
                                    // magazine.
                                    if (magazine.printRun > this.gameData.record.ints[60]) {
                                        if (this.gameData.record.ints[73] != -1 && this.gameData.record.ints[73] != magazine.issueNumber) {
                                            this.gameData.showMessage(0, this.getLabel("\u6700\u9ad8\u58f2\u308a\u4e0a\u3052\u90e8\u6570\u3092\u66f4\u65b0\u3057\u307e\u3057\u305f!!"));
                                        }
                                        this.gameData.record.ints[73] = magazine.issueNumber;
                                        this.gameData.record.ints[60] = magazine.printRun;
                                        this.gameData.record.strings[2] = magazine.getLabel();
                                    }
                                }
                                // At the end of a sample, its rank is computed and the best rank
                                // kept. After the last sample the sale ends (type 6) and the
                                // notice is shown.
                                if (magazine.lowA > Magazine.daySeconds()) {
                                    magazine.lowA = 0;
                                    magazine.highA = 0;
                                    magazine.limitValue = Magazine.reachFactor(magazine.sampleTimes[magazine.lowB]);
                                    if (magazine.lastIndex == -1 || magazine.lastIndex > magazine.limitValue) {
                                        magazine.lastIndex = magazine.limitValue;
                                    }
                                    if (magazine.limitValue == 0 && !this.gameData.hasFlag(326)) {
                                        this.gameData.showMessage(326, magazine.getLabel());
                                    }
                                    magazine.lowB++;
                                    if (magazine.lowB >= magazine.sampleTimes.length) {
                                        magazine.periodStart = 0;
                                        magazine.periodEnd = 80;
                                        magazine.setType(6);
                                        this.activeList = magazine;
                                        this.highlightTimer = 0;
                                    }
                                    if (!this.gameData.hasFlag(287)) {
                                        if (magazine.lowB == 100) {
                                            this.gameData.showMessage(286, magazine.getLabel() + "\t" + this.formatWithCommas((long)magazine.printRun));
                                        } else {
                                            this.gameData.showMessage(287, magazine.getLabel() + "\t" + this.formatWithCommas((long)magazine.printRun) + "\t" + magazine.limitValue);
                                        }
                                        this.gameData.setFlag(286);
                                        this.gameData.setFlag(287);
                                    }
                                    // A new best rank shows the matching first-time message at 10,
                                    // 3 and 1.
                                    if (magazine.limitValue < this.gameData.record.ints[59]) {
                                        this.gameData.record.ints[59] = magazine.limitValue;
                                        if (this.gameData.record.ints[59] == 1 && !this.gameData.hasFlag(290)) {
                                            this.gameData.showMessage(290, magazine.getLabel());
                                            this.gameData.setFlag(288);
                                            this.gameData.setFlag(289);
                                        }
                                        if (this.gameData.record.ints[59] <= 3 && !this.gameData.hasFlag(289)) {
                                            this.gameData.showMessage(289, magazine.getLabel());
                                            this.gameData.setFlag(288);
                                        }
                                        if (this.gameData.record.ints[59] <= 10 && !this.gameData.hasFlag(288)) {
                                            this.gameData.showMessage(288, magazine.getLabel());
                                        }
                                    }
                                }
                            }
                        }
                    } else if (kind == 6) {
                        // 20 ticks after the sale ends, revenue and sales milestones are reported
                        // once.
                        if (magazine.periodStart == 20) {
                            if (!this.gameData.hasFlag(299)) {
                                if (!this.gameData.isMagazineActive()) {
                                    this.gameData.showMessage(299, this.formatTenThousandDefault(magazine.revenue / 10000L));
                                } else {
                                    this.gameData.showMessage(300, this.formatTenThousandDefault(magazine.revenue / 10000L));
                                }
                                this.gameData.setFlag(300);
                                this.gameData.setFlag(299);
                            }
                            if (!this.gameData.hasFlag(340) && magazine.printRun >= 1000000) {
                                this.gameData.showMessage(340, magazine.getLabel() + "\t" + this.formatWithCommas((long)magazine.printRun));
                            }
                            if (!this.gameData.hasFlag(357) && magazine.printRun >= 10000000) {
                                this.gameData.showMessage(357, magazine.getLabel() + "\t" + this.formatWithCommas((long)magazine.printRun));
                            }
                        }
                        // After 80 ticks the magazine returns to type 0.
                        if (++magazine.periodStart >= magazine.periodEnd) {
                            magazine.setType(0);
                            if (!this.gameData.hasFlag(325)) {
                                this.gameData.showMessage(325, magazine.getLabel() + "\t" + this.formatWithCommas((long)magazine.printRun));
                            }
                            if (this.gameData.magazines.size() >= 3 && !this.gameData.hasFlag(218)) {
                                this.gameData.setFlag(218);
                            }
                        }
                    }
                    // Sale figures walk across the panel and are removed off screen.
                    for (int r3 = magazine.records.size() - 1; r3 >= 0; --r3) {
                        int[] rec = (int[])magazine.records.elementAt(r3);
                        if (rec[0] == 0) {
                            if (rec[1] == 0) {
                                rec[2] -= 2;
                                rec[4] = 8;
                                rec[5] = this.gameData.spriteIndex(rec[4], rec[8]);
                                if (rec[2] < -30) {
                                    magazine.records.removeElementAt(r3);
                                }
                            } else {
                                if (rec[6] == 0) {
                                    if (rec[7] == 0) {
                                        rec[2] += 3;
                                        rec[4] = 7;
                                        if (rec[2] > 100) {
                                            magazine.records.removeElementAt(r3);
                                        }
                                    } else {
                                        rec[2] -= 3;
                                        rec[4] = 8;
                                        if (rec[2] < -30) {
                                            magazine.records.removeElementAt(r3);
                                        }
                                    }
                                }
                                rec[5] = this.gameData.spriteIndex(rec[4], rec[8]);
                            }
                        }
                        rec[8]++;
                    }
                }
            }
            this.phase = 22;
            // Research counts up to countB. At the end a message is shown, and 20 further ticks
            // (counted only while this scene is active) apply its effects.
            for (int idx = 0; idx < this.gameData.items.length; ++idx) {
                Research research = this.gameData.items[idx];
                if (research.state == 2) {
                    research.countA = Game.min(research.countA + 1, research.countB);
                    if (research.countA >= research.countB) {
                        if (research.countC == 0) {
                            this.gameData.showMessage(0, this.formatLabelPadded("<co=0,0,200><0></co>\u306e\u7814\u7a76\u5b8c\u4e86", research.name));
                            research.countC = 20;
                        } else {
                            if (Game.isActive(this)) {
                                --research.countC;
                            }
                            if (research.countC <= 0) {
                                research.setState(3);
                                if (research.conditions.length == 0 && research.effects.length > 0) {
                                    this.gameData.triggerEvent(research.effects, true, null, null, 0);
                                } else {
                                    this.gameData.triggerEvent(research.conditions, true, null, null, 0);
                                }
                                // Categories 7 and 8 end the tick after message 203, in mode 1 or
                                // 2.
                                if (research.category == 7 || research.category == 8) {
                                    int mode = research.category == 7 ? 1 : 2;
                                    this.gameData.showMessage(203, null, new int[]{mode});
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            // record.ints[41] is a running recruit quest, with progress in [42] and length in
            // [43]. When it is done, matching units are listed in menu 21.
            if (this.gameData.record.ints[41] != -1) {
                this.gameData.record.ints[42] = Game.min(this.gameData.record.ints[42] + 1, this.gameData.record.ints[43]);
                if (this.gameData.record.ints[42] >= this.gameData.record.ints[43] && Game.isActive(this)) {
                    CityQuest quest = this.gameData.recruits[this.gameData.record.ints[41]];
                    this.gameData.record.ints[41] = -1;
                    this.gameData.record.ints[42] = 0;
                    this.gameData.record.ints[43] = 0;
                    int[] ids = MathUtils.toIntArray(this.gameData.findSoldiers(quest.capacity, quest.period));
                    if (ids.length == 0) {
                        this.gameData.showMessage(191, quest.name);
                    } else {
                        this.gameData.showMessage(190, quest.name + "\t" + ids.length);
                        MenuScreen questDialog = new MenuScreen(21);
                        questDialog.itemIds = ids;
                        this.chainTo(questDialog);
                    }
                }
            }
            // record.ints[66] counts down to a ready message. While events are queued it waits by
            // staying at 1.
            if (this.gameData.record.ints[66] > 0 && --this.gameData.record.ints[66] <= 0) {
                if (this.gameData.eventQueue.size() == 0 && this.gameData.pendingEvents.size() == 0) {
                    this.gameData.showMessage(0, this.getLabel("\u63a2\u691c\u306e\u6e96\u5099\u304c\u6574\u3044\u307e\u3057\u305f"));
                } else {
                    this.gameData.record.ints[66] = 1;
                }
            }
            this.gameData.endTick();
        }
        boolean updateFlag = true;
        this.phase = 10000;
        // Input is read once per frame, on the first pass.
        if (frames == 0) {
            updateFlag = this.handleInput();
        }
        int[] levels = this.getChoices();
        // The list scroll moves toward the chosen row by 25 per tick, limited to half the
        // remaining distance. Example: a distance of 30 moves 15.
        int targetW = this.gameData.record.ints[26] * 100;
        if (this.budget != targetW) {
            int stepSize = Game.clamp(25, 5, Math.abs(this.budget - targetW) / 2);
            if (this.budget < targetW) {
                this.budget = Game.min(this.budget + stepSize, targetW);
            }
            if (this.budget > targetW) {
                this.budget = Game.max(this.budget - stepSize, targetW);
            }
            this.budget = Game.clamp(this.budget, 0, (levels.length - 1) * 100);
        }
        this.phase = 10001;
        this.gameData.refreshView(false);
        return updateFlag;
    }

   /**
    * Renders the town map: tiles, linked building sprites, seated occupants, unit order sprites
    * and overlays, then draws everything clipped to the view rectangle.
    * Queues every sprite for one frame. The tile pass runs first because it writes building.state,
    * stage and level, which later passes read. The queue is flushed between the tile pass and the
    * unit pass.
    */
   private void drawWorld(int[] clipRect, int[][] clipShapes) {
      // Starts a new sprite frame.
      this.gameData.beginFrame();
      // Offsets from map to screen coordinates. screenX and screenY below hold the same values.
      int offsetX = cameraX - this.scrollX;
      int offsetY = hudHeight - scrollY;
      phase = 13;
      // Clears the per-frame object state and flushes pending sprites before tiles are queued.
      this.gameData.tileMap.resetObjectState();
      Game.flushQueue();
      TileMap tileMap = this.gameData.tileMap;
      int screenX = cameraX - this.scrollX;
      int screenY = hudHeight - scrollY;

      for (int i = 0; i < tileMap.drawTiles.length; i++) {
         Tile tile = tileMap.drawTiles[i];
         Item tileType = tile.getType();
         Building building = tile.getBuilding();

         int buildingType = tileType.id;
         int kind = tileType.type;
         int animFrame = tile.getVariant();

         // tile.terrain and tile.elevation hold the tile's map position.
         int baseX = tile.terrain + screenX;

         int baseY = tile.elevation + screenY;
         // The base sort key of the tile, before part depth is added.
         int sortZ = tile.getDepthOf(0);
         // Flag 128 shifts the tile by the building's offset and sorts it with that offset.
         if (tileType.hasFlag(128)) {
            int[] bounds = building.getOffset();
            baseX += bounds[0];
            baseY += bounds[1];
            sortZ += bounds[1] * 100;
         }

         if (tileType.hasFlag(256)) {
            Animation sprite = tileType.getConfig();
            // With progress[1] set, type-9 buildings advance their frame by progress up to the
            // last frame; others show the next frame.
            if (building.progress[1] > 0) {
               if (building.type.type == 9) {
                  animFrame = Game.min(building.progress[1] + animFrame, sprite.getFrameCount() - 1);
               } else {
                  animFrame++;
               }
            }
         }

         if (buildingType != -1) {
            Building linkedBuilding = tile.getBuilding();
            Item item = this.gameData.chips[buildingType];
            Animation spriteCfg = item.getConfig();
            boolean multiPart = item.hasFlag(2);
            Part[] parts = spriteCfg.getParts(animFrame, 4);

            for (int p = 0; p < parts.length; p++) {
               Part part = parts[p];
               int[] partRect = part.getBounds(baseX, baseY);
               int z = part.depth;
               // bit k of the mask selects drawing layer k
               int mask;
               // Multi-part chips and deep parts go to the layers whose clip shapes they overlap.
               // Other parts go to layer 0 only if they touch clipRect.
               if (multiPart) {
                  mask = overlapMask(clipShapes, partRect);
               } else if (z <= -99900) {
                  mask = overlapMask(clipShapes, partRect);
                  // Deep parts are moved up. Example: z -99950 becomes 450.
                  z = 100400 + z;
               } else {
                  mask = 0;
                  if (clipRect[0] <= partRect[0] + partRect[2] && clipRect[1] <= partRect[1] + partRect[3]
                          && clipRect[0] + clipRect[2] >= partRect[0] && clipRect[1] + clipRect[3] >= partRect[1]) {
                     mask = 1;
                  }
               }

               if (mask != 0) {
                  int depth = z + sortZ;
                  // The sort key packs the chip's id, row and column as id*10000 + y*100 + x.
                  // This stays unique only while x and y are below 100.
                  int idx = item.id * 10000 + tile.y * 100 + tile.x;
                  int spriteFlags = item.panelIndex;
                  // Packs the part type into bits 16 and up and its subtype into bits 8 to 15.
                  int flags = part.type << 16 | part.getSubType() << 8;
                  MathUtils.fill(AwardScreen.layerIds, -1);

                  if (mask != 0) {
                     for (int k = 0; k < 4; k++) {
                        if (BitUtil.hasFlag(mask, 1 << k)) {
                           AwardScreen.layerIds[k] = this.gameData.addSprite(k, 6, idx, depth, spriteFlags, animFrame, baseX, baseY, 0, flags);
                        }
                     }
                  }

                  int[] ids = AwardScreen.layerIds;
                  // Parts with an attachment register one LayoutSolver piece per layer they were
                  // drawn on.
                  if (part.attachment != null) {
                     for (int k = 0; k < ids.length; k++) {
                        if (ids[k] != -1) {
                           LayoutSolver.addPiece(k, baseX, tile.elevation * 100, part.attachment, ids[k]);
                        }
                     }
                  }

                  // The layer-0 sprite id is stored in the building's level. Units read it through
                  // findNeighbor().level for PieceCache.
                  if (linkedBuilding != null) {
                     linkedBuilding.level = ids[0];
                  }
               }
            }
         }

         // Seats (kinds 3 and 5) draw their occupant, with frame rotation * 2, plus 1 while its
         // first order uses sprite 11 or 12.
         if (kind == 3 || kind == 5) {
            int rotation = building.getRotation();
            int[] drawOffset = building.getDrawOffset();
            int drawX = drawOffset[0];
            int drawY = drawOffset[1];
            int depth = drawY * 100;
            Soldier occupant = building.findLinkedNeighbor().slots[0];
            if (occupant != null) {
               int frame = rotation * 2;
               int[] currentOrder = occupant.paths[0];
               if (occupant.pathLength > 0 && currentOrder[0] == 1 && Game.SPRITE_INFO[currentOrder[3]][2] == 2
                   && (currentOrder[4] == 11 || currentOrder[4] == 12)) {
                  frame++;
               }

               this.gameData.addBuildingSprite(building, this.gameData.unitSprites, screenX + drawX - 10,
                       screenY + drawY - building.getSize() + 5, depth + 500, 16, frame);
            }

            // Chips 36 and 38 add an extra sprite, frame 0 for kind 3 and 1 for kind 5.
            if (buildingType == 36 || buildingType == 38) {
               this.gameData.addBuildingSprite(building, this.gameData.unitSprites, baseX, baseY - building.getSize(), depth,
                       24, kind == 3 ? 0 : 1);
            }
         }

         // Kind 7 is a workstation. Its state follows the occupant's current order: 21 and 17 give
         // 4, 15 gives 6, 16 gives 3, 22 gives 5.
         if (kind == 7) {
            int rotation = building.getRotation();
            int[] drawOffset = building.getDrawOffset();
            int drawX = drawOffset[0];
            int drawY = drawOffset[1];
            int depth = drawY * 100;
            Soldier occupant = building.findLinkedNeighbor().slots[0];
            if (occupant != null) {
               int orderType = occupant.currentOrderType();

               if (orderType == 21) {
                  building.state = 4;
               }

               if (orderType == 15) {
                  building.state = 6;
               }

               if (orderType == 16) {
                  building.state = 3;
               }

               if (orderType == 17) {
                  building.state = 4;
               }

               if (orderType == 22) {
                  building.state = 5;
               }

               // States marked solid fall back to 1 unless a magazine is in production (phase 1).
               if (Building.solidFlags[building.state]
                       && (this.gameData.magazine == null || this.gameData.magazine.phase != 1)) {
                  building.state = 1;
               }

               if (building.state == 0) {
                  building.state = 2;
               }

               if (building.state == 2 && occupant.mode == 1) {
                  building.state = 1;
               }

               boolean idle;
               // States 0 and 2 are idle and reset stage. Busy states count stage up to 20.
               if (building.state != 0 && building.state != 2) {
                  idle = false;
               } else {
                  idle = true;
               }

               if (idle) {
                  building.stage = 0;
               } else {
                  building.stage = Game.min(building.stage + 1, 20);
               }

               // small vertical bob while the seat is in use
               int bob;
               if (building.stage > 0) {
                  // Busy sprites start one pixel up and settle after one step.
                  bob = Tween.interpolate(-1, 0, 1, building.stage - 1, 0);
               } else {
                  bob = 0;
               }

               if (!idle) {
                  int jobIndex = 0;
                  if (occupant != null) {
                     jobIndex = occupant.currentActor().getSelected().recordId;
                  }

                  // The job sprite is 47 plus the selected job's record id.
                  this.gameData.addBuildingSprite(building, this.gameData.unitSprites, baseX,
                          baseY + bob, sortZ + building.getSize() * 100,
                          jobIndex + 47, rotation);
               }

               int frame = rotation * 2;
               int[] currentOrder = occupant.paths[0];
               if (occupant.pathLength > 0 && currentOrder[0] == 1 && Game.SPRITE_INFO[currentOrder[3]][2] == 2
                   && (currentOrder[4] == 11 || currentOrder[4] == 12)) {
                  frame++;
               }

               if (!idle) {
                  this.gameData.addBuildingSprite(building, this.gameData.unitSprites, screenX + drawX + 12,
                          screenY + drawY - building.getSize() + 6 + bob, depth + 600,
                          16, frame);
               }

               // Idle seating (state 2) and each work state draw their own unit animation. Work
               // states pick a frame by the unit's work timer over a 2000 range.
               if (building.state == 2) {
                  this.gameData.addBuildingSprite(building, this.gameData.unitSprites, screenX + drawX,
                          screenY + drawY - building.getSize() + bob,
                          depth, 18, rotation);
               } else if (building.state == 3) {
                  Soldier.maxHealth();
                  int work = occupant.workTimer;
                  int animIndex = Tween.interpolate(0, this.gameData.unitSprites[0].animations[35].getFrameCount() - 1, 2000, work, 0);
                  this.gameData.addBuildingSprite(building, this.gameData.unitSprites, screenX + drawX,
                          screenY + drawY - building.getSize() + bob,
                          depth,
                          rotation == 0 ? 35 : 36, animIndex);
               } else if (building.state == 4) {
                  int animIndex = 0;
                  if (occupant.currentActor().kind == 2) {
                     Soldier.maxDistance();
                     int work = occupant.workTimer;
                     animIndex = Tween.interpolate(0, this.gameData.unitSprites[0].animations[14].getFrameCount() - 1, 2000, work, 0);
                  }

                  this.gameData.addBuildingSprite(building, this.gameData.unitSprites, screenX + drawX,
                          screenY + drawY - building.getSize() + bob,
                          depth,
                          rotation == 0 ? 14 : 15, animIndex);
               } else if (building.state == 5) {
                  this.gameData.addBuildingSprite(building, this.gameData.unitSprites, screenX + drawX,
                          screenY + drawY - building.getSize() + bob,
                          depth, 4, rotation);
               } else if (building.state == 6) {
                  this.gameData.addBuildingSprite(building, this.gameData.unitSprites, screenX + drawX,
                          screenY + drawY - building.getSize() + bob,
                          depth, 4, rotation);
                  if (rotation == 0 || rotation == 3) {
                     int work;
                     if (building.state == 6) {
                        work = occupant.workTimer;
                        // Both calls give the work timer's range (2000); a finished magazine
                        // (type 2) reads it through maxHealth.
                        if (this.gameData.magazine.type == 2) {
                           Soldier.maxHealth();
                        } else {
                           Soldier.maxDistance();
                        }
                     } else {
                        work = occupant.workTimer;
                        Soldier.maxDistance();
                     }

                     int animIndex = Tween.interpolate(0, this.gameData.unitSprites[0].animations[5].getFrameCount() - 1, 2000, work, 0);
                     this.gameData.addBuildingSprite(building, this.gameData.unitSprites, screenX + drawX,
                             screenY + drawY - building.getSize() + bob,
                             depth + 1,
                             5, animIndex);
                  }
               }
            }
         }
      }

      // Flushes the tile sprites before units are queued.
      Game.flushQueue();

      for (int i = 0; i < this.gameData.soldiers.size(); i++) {
         Soldier agent = (Soldier) this.gameData.soldiers.elementAt(i);
         Student student = agent.currentActor();
         int unitX = (int) agent.posX + offsetX;
         int depth = (int) agent.posY * 100;

         // Only units that render2() marked as visible queue their path sprites.
         if (agent.marked) {
            for (int j = 0; j < agent.pathLength; j++) {
               int[] orderData = agent.paths[j];
               // A path sprite with no owner takes this unit's index.
               if (orderData[1] == -1) {
                  orderData[1] = i;
               }

               int spriteId = this.gameData.addSprite(0, orderData[0],
                       orderData[1], orderData[2],
                       orderData[3], orderData[4],
                       orderData[5], orderData[6],
                       orderData[7] | 0, orderData[8]);
               // Sprites 11 and 12 are linked to the target building's sprite id for layout.
               if (agent.targetTile != null && (orderData[3] == 11 || orderData[3] == 12)) {
                  PieceCache.addEntry(0, agent.targetTile.findNeighbor().level, spriteId);
               }
            }
         }

         if (isActive()) {
            // Target markers are shown above units only in mode2 0 and 1, and only after their
            // idle delay.
            if (agent.targetId != -1 && agent.idleTimer <= 0 && (this.mode2 == 0 || this.mode2 == 1)) {
               int markerY = agent.labelY + offsetY - 4;
               this.gameData.addSprite(0, 0, -1, depth + 1000 + 100,
                       7, agent.targetId, unitX, markerY, 0, agent.targetCounter);
            }

            if (agent.targetId != -1 && agent.idleTimer <= 0) {
               this.gameData.markerFlags[agent.targetId] = 0;
            }

            // Speech bubbles sit 44 pixels above the unit plus its weight. Kind 3 with a negative
            // value uses sprite 9, ids below 100 use 8, and the rest use 10.
            if (agent.pathData[0] != -1 && (this.mode2 == 0 || this.mode2 == 1)) {
               int bubbleX = agent.pathData[1] + offsetX;
               int bubbleY = agent.pathData[2] + offsetY - student.weight - 44;
               if (agent.pathData[0] == 3 && agent.pathData[4] < 0) {
                  if (agent.pathData[6] == 1) {
                     bubbleY -= Tween.interpolate(-6, 5, 4, agent.pathData[3], 80);
                  }

                  this.gameData.addSprite(0, 9, i, depth + 900 + 100, 0, agent.pathData[3], bubbleX, bubbleY);
               } else {
                  int step = agent.pathData[3];
                  int drawY;
                  if (agent.pathData[6] == 1) {
                     drawY = bubbleY - Tween.interpolate(-6, 5, 4, step, 80);
                  } else if (step < 6) {
                     drawY = Tween.interpolate(bubbleY, bubbleY - 10, 6, step, 30);
                  } else {
                     step -= 6;
                     drawY = Tween.interpolate(bubbleY - 10, bubbleY - 6, 4, step, -10);
                  }

                  if (agent.pathData[0] < 100) {
                     this.gameData.addSprite(0, 8, i, depth + 900 + 100, 0, 0, bubbleX, drawY);
                  } else {
                     this.gameData.addSprite(0, 10, i, depth + 900 + 100, 0, 0, bubbleX, drawY);
                  }
               }
            }
         }
      }

      // With tileset 2, effects are placed relative to the building on tile (21, 8).
      if (this.gameData.record.ints[23] == 2) {
         int[] origin = this.gameData.tileMap.tiles[21][8].building.getOffset();

         for (int i = 0; i < this.effects.size(); i++) {
            int[] effect = (int[]) this.effects.elementAt(i);
            // Isometric placement: ux = x0 + (y + position) and uy = y0 + (y - position) / 2.
            // Example: y -10 and position 20 give x0 + 10 and y0 - 15.
            int ux = MathUtils.round(origin[0] + (effect[1] * 2 + effect[3] * 2) / 2.0F);
            int uy = MathUtils.round(origin[1] + (effect[1] * 1 - effect[3] * 1) / 2.0F);
            int renderZ = effect[1] * 10 + uy - 100;
            int drawY = uy - effect[2] - 16;

            // faster movers cycle their frames faster
            int frameDelay = 4;
            // Faster effects cycle their frames every 3 ticks instead of 4.
            if (Math.abs(effect[4]) >= 2) {
               frameDelay = 3;
            }

            int circleFrame = effect[0] * 10 + effect[5] / frameDelay % 4;
            // Effects moving left use the frames 5 further on.
            if (effect[4] < 0) {
               circleFrame += 5;
            }

            this.gameData.addSprite(0, 3, -1, renderZ * 100, 42, circleFrame, ux + offsetX, drawY + offsetY);
         }
      }

      this.viewRect[0] = cameraX;
      this.viewRect[1] = hudHeight;
      this.viewRect[2] = screenWidth;
      this.viewRect[3] = viewHeight;
      // Draws every queued sprite, clipped to the view.
      this.gameData.drawSprites(offsetX, offsetY, this.viewRect);
   }

   /**
    * Queues a line for the presenter (-2) that stays up for value after it is revealed.
    */
   private void addMessage(String text, int value) {
      entries.addElement(new Object[]{new int[]{1, -2, value}, text});
   }

    /**
     * Draws the bottom list: one 44-pixel row per getChoices() entry, scrolled by budget and
     * clipped to the strip. Row 0 is the yearly summary, rows 100 and up are magazines, row 2 is
     * production and row 3 is the exploration strip. In mode2 0 it also registers the list's touch
     * and scroll regions.
     */
    private void drawList(Graphics graphics) {
        boolean hasPlayer = this.gameData.record.ints[8] == 1;
        int[] animArr = this.gameData.record.ints;
        int oldBudget = this.budget;
        int[] list = this.getChoices();
        int n = this.gameData.record.ints[26];
        Game.clamp(n, 0, list.length - 1);
        // Keeps budget within the list, so a shorter list cannot scroll past its end.
        this.budget = Game.clamp(this.budget, 0, (list.length - 1) * 100);
        int listTop = spriteLoader.getHeight() - 44;
        // Region 25 pressed while disabled draws the pressed frame.
        if (this.input.isPressed(25) && !this.enabled) {
            this.gameData.uiSprites.draw(graphics, 0.0F, listTop, 6, 1);
        } else {
            this.gameData.uiSprites.draw(graphics, 0.0F, listTop, 6, 0);
        }
        // rows scroll in steps of 44 pixels, budget holds the offset in hundredths of a row
        int childIdx = listTop - this.budget * 44 / 100;
        graphics.setClip(0.0F, listTop, spriteLoader.getWidth(), 44.0F);
        int i = 0;
        while (i < list.length) {
            int pageIdx = list[i];
            // Rows wholly outside the strip are skipped.
            if (listTop + 44 <= childIdx) {
                // row lies below the visible strip
            } else if (childIdx + 44 < listTop) {
                // row lies above the visible strip
            } else {
                int y = childIdx + 1;
                if (pageIdx == 0) {
                    int localY = childIdx + 8;
                    graphics.setColor(60, 100, 200);
                    String label = getLabel("年間販売");
                    graphics.drawString(Font.of("10,,+1"), label, 5.0F, localY);
                    graphics.setColor(30, 30, 30);
                    // record.longs[4] is the year's sales total, which sales add to and the year
                    // change resets.
                    graphics.drawString(Font.of("10,+34,+1"), formatWithCommas(this.gameData.record.longs[4]), 123 - (isPortrait() ? 0 : 28), localY, 4);
                    if (!isPortrait()) {
                        graphics.drawString("", 135.0F, localY, 4);
                    } else {
                        graphics.setColor(30, 30, 30);
                        label = getLabel("部");
                        graphics.drawString(Font.of("10,,+1"), label, 135.0F, localY, 4);
                    }
                    int profitY = localY + 18;
                    graphics.setColor(60, 100, 200);
                    label = getLabel("年間利益");
                    graphics.drawString(Font.of("10,,+1"), label, 5.0F, profitY);
                    graphics.setColor(30, 30, 30);
                    // record.longs[3] is reset at each year change and drawn red when negative.
                    if (this.gameData.record.longs[3] < 0L) {
                        graphics.setColor(255, 0, 0);
                    }
                    graphics.drawString(Font.of("10,,+1"), BaseScene.formatTenThousand(this.gameData.record.longs[3], true), 135.0F, profitY, 4);
                    graphics.setColor(128, 128, 128);
                    float lx = 140;
                    float ly = childIdx + 5;
                    float ax = 140.0F;
                    float ay = (float) (childIdx + 44 - 5);
                    graphics.drawLine(lx, ly, ax, ay);
                    // The right half shows production progress, the exploration, or a notice that
                    // nothing is running.
                    if (this.gameData.isMagazineActive()) {
                        Magazine mag = this.gameData.magazine;
                        graphics.setColor(60, 100, 200);
                        label = getLabel("雑誌制作中 ");
                        graphics.drawString(Font.of("10,,+1"), label, 145.0F, localY);
                        if (mag.phase == 1) {
                            graphics.setColor(30, 30, 30);
                            // Work done as a percentage of bonusB, clamped to 0 to 100.
                            graphics.drawString(Font.of("10,-3,+1"), Game.clamp(mag.bonusA * 100 / mag.bonusB, 0, 100) + "%", 232.0F, localY, 4);
                        }
                        localY += 18;
                        if (mag.phase == 1) {
                            this.gameData.drawBar(graphics, 145, localY, 87, mag.bonusA, mag.bonusB, 0);
                        } else if (mag.phase == 2) {
                            graphics.setColor(30, 30, 30);
                            label = getLabel("校正");
                            graphics.drawString(Font.of("10,,+1"), label, 145.0F, localY);
                            this.gameData.iconSprites.drawAligned(graphics, 202.0F, localY - 3, 13, Magazine.categoryValues[3], 4);
                            this.gameData.drawNumber(graphics, 66, (long) mag.scores[3], 232, localY, 0, 4);
                        }
                    } else if (this.gameData.mode != 0) {
                        Stage stage = this.gameData.stages[this.gameData.stageIndex];
                        graphics.setColor(60, 100, 200);
                        label = getLabel("探検中");
                        graphics.drawString(Font.of("10,,+1"), label, 145.0F, localY);
                        if (isPortrait()) {
                            graphics.setColor(30, 30, 30);
                            graphics.drawString(Font.of("10,,+1"), stage.getStageName(this.gameData.floor), 232.0F, localY, 4);
                        }
                        localY += 18;
                        if (this.gameData.mode == 1) {
                            graphics.setColor(30, 30, 30);
                            label = getLabel("参加者");
                            graphics.drawString(Font.of("10,,+1"), label, 145.0F, localY);
                            for (int j = 0; j < this.gameData.members.length; j++) {
                                // Party members are drawn right to left, 14 pixels apart.
                                int memberId = this.gameData.members[this.gameData.members.length - 1 - j][0];
                                this.gameData.drawCharacter(graphics, 145 + 80 - j * 14, localY + 12, 1, 0, memberId);
                            }
                        } else {
                            this.gameData.drawBar(graphics, 145, localY, 87, this.gameData.progress, stage.getRewardGold(this.gameData.floor), 0);
                        }
                    } else {
                        graphics.setColor(30, 30, 30);
                        label = getLabel("新規制作なし");
                        graphics.drawString(Font.of("10,,+1"), label, 188.0F, localY + 9, 2);
                    }
                } else if (pageIdx >= 100) {
                    Magazine issue = (Magazine) this.gameData.magazines.elementAt(pageIdx % 100);
                    // A printing magazine shows its panel scene and the printing percentage.
                    if (issue.type == 3) {
                        this.drawPanelContents(graphics, y, issue);
                        // Printing starts 25 ticks in and ends 45 before the end, so the bar
                        // covers that span.
                        int highA = Game.max(issue.periodStart - 25, 0);
                        int cX = Game.max(issue.periodEnd - 25 - 45, 0);
                        int j = childIdx + 8;
                        if (!isPortrait()) {
                            TextBox.drawWrapped(graphics, issue.getLabel(), 77.0F, j, 160.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 33);
                        } else {
                            graphics.setColor(30, 30, 30);
                            graphics.drawString(Font.of("11,,"), issue.getLabel(), 77.0F, j);
                        }
                        j += 18;
                        graphics.setColor(30, 30, 30);
                        int readPos = highA * 100 / cX;
                        String msg = formatLabel("印刷 <0>%", Game.min(readPos, 100));
                        graphics.drawString(Font.of("11,,"), msg, 77.0F, j);
                        this.gameData.drawBar(graphics, 150, j, 74, highA, cX, 0);
                    } else if (issue.type == 4 || issue.type == 5 || issue.type == 6) {
                        int textY = childIdx + 8;
                        int valueY = textY + 18;
                        this.gameData.drawMagazineIcon(graphics, 6, textY - 2, issue.authorIndex);
                        graphics.setColor(60, 100, 200);
                        graphics.drawString(issue.getIssueNumber(), 78.0F, textY, 4);
                        graphics.setColor(30, 30, 30);
                        String label = getLabel("部");
                        graphics.drawString(Font.of("10,+3,+1"), label, 78.0F, valueY, 4);
                        if (issue.type == 4) {
                            graphics.drawString(Font.of("11,-25,"), "------", 66.0F, valueY, 4);
                        }
                        if (issue.type != 4) {
                            graphics.setColor(30, 30, 30);
                            graphics.drawString(Font.of("10,-18,+1"), formatWithCommas((long) issue.printRun), 66.0F, valueY, 4);
                        }
                        this.gameData.iconSprites.drawAligned(graphics, 115.0F, textY + 2, 77, 0, 4);
                        graphics.setColor(60, 100, 200);
                        if (issue.type == 6) {
                            graphics.setColor(60, 100, 200);
                            graphics.drawString(Font.of("11,,"), getLabel("終了"), 113.0F, valueY, 4);
                        } else if (issue.limitValue == -1) {
                            this.gameData.iconSprites.drawAligned(graphics, 113.0F, valueY + 1, 77, 1, 4);
                            graphics.drawString("--", 103.0F, valueY, 4);
                        } else if (issue.limitValue == 100) {
                            graphics.drawString(Font.of("11,,"), getLabel("圏外"), 113.0F, valueY, 4);
                        } else {
                            this.gameData.iconSprites.drawAligned(graphics, 113.0F, valueY + 1, 77, 1, 4);
                            this.gameData.drawNumber(graphics, 38, (long) issue.limitValue, 103, valueY + 1, 0, 4);
                        }
                        graphics.setColor(128, 128, 128);
                        float dividerX = 120.0F;
                        int dividerTop = childIdx + 4;
                        float dividerX2 = 120.0F;
                        int dividerBottom = childIdx + 44 - 3 - 1;
                        graphics.drawLine(dividerX, (float) dividerTop, dividerX2, (float) dividerBottom);
                        int graphTop = childIdx + 4;
                        int graphBottom = graphTop + 37;
                        // ratio is pixels per copy. A NaN value restarts at 0.02.
                        if (Float.isNaN(issue.ratio)) {
                            issue.ratio = 0.02F;
                        }
                        // shrink the vertical scale until every finished sample fits the graph
                        int j = 0;
                        while (j < issue.lowB) {
                            // The scale shrinks until each finished sample fits: 27.75 pixels for
                            // the first and 37 for the rest. Example: 1110 copies in the first
                            // sample give 0.025.
                            float scale = j == 0 ? 27.75F / (float) issue.sampleTimes[j] : 37.0F / (float) issue.sampleTimes[j];
                            if (scale < issue.ratio) {
                                issue.ratio = scale;
                            }
                            j++;
                        }
                        if (issue.sampleTimes != null) {
                            for (j = 0; j < issue.sampleTimes.length; j++) {
                                if (issue.sampleTimes[j] > 0) {
                                    // For a sample too tall for the graph, highB becomes its value
                                    // minus the visible span. The last such sample sets the floor.
                                    int visibleSpan = j == 0 ? (int) (27.75F / issue.ratio + 0.1F) : (int) (37.0F / issue.ratio + 0.1F);
                                    if (issue.sampleTimes[j] - visibleSpan >= 0) {
                                        issue.highB = issue.sampleTimes[j] - visibleSpan;
                                    }
                                }
                            }
                        }
                        graphics.setClip(0.0F, (float) graphTop, 240.0F, 37.0F);
                        j = issue.highB;
                        // Each pixel row covers 1 / ratio copies. Lines fall on multiples of
                        // gridStep. Example: ratio 0.01 gives 100 per row and gridStep 1000.
                        int interval = (int) (1.0F / issue.ratio + 0.1F);
                        int highB = j;
                        // grid spacing rounded up to a whole thousand
                        int gridStep = (int) (8.0F / issue.ratio + 0.1F + 1000.0F - 1.0F) / 1000 * 1000;
                        int previous = j;
                        int lineY = graphBottom - 1;
                        while (lineY >= graphTop) {
                            highB += interval;
                            int grid = highB / gridStep * gridStep;
                            j = previous / gridStep * gridStep;
                            // A line is drawn where a row crosses a multiple of gridStep, heavier
                            // at 10000 and 5000.
                            if (j != grid) {
                                if (grid % 10000 == 0) {
                                    graphics.setColor(220, 240, 240);
                                    graphics.fillRect(123.0F, lineY, 107.0F, 2.0F);
                                } else if (grid % 5000 == 0) {
                                    graphics.setColor(240, 220, 220);
                                    graphics.fillRect(123.0F, lineY, 107.0F, 1.0F);
                                } else if (grid % 1000 == 0) {
                                    graphics.setColor(220, 220, 220);
                                    graphics.fillRect(123.0F, lineY, 107.0F, 1.0F);
                                }
                                if (issue.type != 4) {
                                    if (grid % 1000 == 0) {
                                        // During the first sample, labels sit at x 133. During the
                                        // second they slide toward x 229, where they stay
                                        // afterwards.
                                        if (issue.lowB == 0) {
                                            this.gameData.drawNumber(graphics, 27, "", highB / 1000, ":", 133, lineY + 4, 0, 64);
                                        } else {
                                            int labelX = 229;
                                            if (issue.lowB == 1) {
                                                labelX = Tween.interpolate(MathUtils.digitCount((long) (highB / 1000)) * 5 + 5 + 133, 229, 6, issue.highA + 1, 80);
                                            }
                                            this.gameData.drawNumber(graphics, 27, "", highB / 1000, ":", labelX, lineY + 4, 0, 68);
                                        }
                                    }
                                }
                            }
                            --lineY;
                            previous = highB;
                        }
                        graphics.resetClip();
                        if (issue.sampleTimes != null) {
                            int barX = 123;
                            int sample = 0;
                            while (sample < issue.sampleTimes.length) {
                                if (issue.lowB >= sample) {
                                    // Bar height rounds up. Example: ratio 0.01, value 2050 and
                                    // highB 0 give 21.
                                    int boxHeight = (int) ((issue.sampleTimes[sample] - issue.highB + 1.0F / issue.ratio - 1.0F) * issue.ratio + 0.001F);
                                    float width = 0.02F + (issue.ratio - 0.02F) / 10.0F;
                                    // Bar width is 8 at ratio 0.02 and narrows as ratio falls,
                                    // never below 3.
                                    int w = (int) (width / 0.02F * 8.0F + 0.1F);
                                    w = Game.clamp(w, 3, 8);
                                    int barLeft = barX + (8 - w) / 2;
                                    // The current sample is blue and earlier ones green.
                                    boolean currentSampleGroup = issue.lowB == sample;

                                    if (currentSampleGroup) {
                                        graphics.setColor(50, 100, 243);
                                    } else {
                                        graphics.setColor(50, 243, 100);
                                    }
                                    if (boxHeight > 0) {
                                        graphics.fillRect(barLeft, graphBottom - boxHeight, w, boxHeight);
                                    }
                                    if (currentSampleGroup) {
                                        graphics.setColor(33, 66, 212);
                                    } else {
                                        graphics.setColor(33, 212, 66);
                                    }
                                    if (boxHeight >= 2) {
                                        graphics.fillRect(barLeft + 1, graphBottom - boxHeight + 1, w - 1, boxHeight - 1);
                                    }
                                    if (currentSampleGroup) {
                                        graphics.setColor(19, 36, 134);
                                    } else {
                                        graphics.setColor(19, 134, 36);
                                    }
                                    if (boxHeight > 0) {
                                        graphics.fillRect(barLeft + w - 1, graphBottom - boxHeight, 1.0F, boxHeight);
                                    }
                                }
                                ++sample;
                                barX += 9;
                            }
                        }
                    }
                } else if (pageIdx == 2) {
                    Magazine mag = this.gameData.magazine;
                    this.gameData.uiSprites.draw(graphics, 1.0F, y + 1, 20);
                    if (mag.phase == 1) {
                        this.gameData.drawNumber(graphics, 57, "", mag.bonusA * 100 / mag.bonusB, ":", 33, childIdx + 26, 0, 4);
                    } else {
                        this.gameData.iconSprites.drawAligned(graphics, 21.0F, childIdx + 26, 58, 0, 2);
                    }
                    int rowTop = childIdx + 8;
                    int j = 0;

                    // one column per weighted category, followed by the proofreading score
                    while (j < Magazine.weightIndices.length + 1) {
                        // One column per weighted category, then proofreading (index 3).
                        int wcIdx = j < Magazine.weightIndices.length ? Magazine.weightIndices[j] : 3;
                        int[] arr = this.gameData.columnBounds(45, 227, 6, j, 4);
                        this.gameData.iconSprites.draw(graphics, arr[0] - 1, rowTop - 3, 13, Magazine.categoryValues[wcIdx]);
                        // A changed value bounces 4 pixels over the flag's 10 steps.
                        int valueY = mag.changedFlags[0][wcIdx] != 0 ? MathUtils.edgeOffset(rowTop, rowTop - 4, 10, mag.changedFlags[0][wcIdx]) : rowTop;
                        this.gameData.drawNumber(graphics, wcIdx == 3 ? 66 : 64, (long) mag.scores[wcIdx], arr[1], valueY, 4);
                        ++j;
                    }
                    int gaugeY = rowTop + 18;
                    this.gameData.iconSprites.draw(graphics, 45.0F, gaugeY - 1, 92);
                    j = 0;
                    while (j < 3) {
                        int[] arr2 = this.gameData.columnBounds(45, 227, 6, j + 1, 4);
                        this.gameData.iconSprites.draw(graphics, arr2[0], gaugeY - 1, 93, 0);
                        if (mag.layout != 0 && j < mag.pageStats.length && mag.pageStats[j][0] != -1) {
                            int stageIdx = mag.pageStats[j][0];
                            int charId = mag.pageStats[j][1];
                            CityFacility fac = this.gameData.cityFacilities[stageIdx];
                            this.gameData.drawFacility(graphics, arr2[0] + 2, gaugeY + 1, fac, false, false);
                            int max = fac.capacityAt();
                            // The gauge fills 29 pixels at most until the count reaches capacity,
                            // which fills all 30. Example: 10 of 20 fill 14.
                            int filled = charId * 29 / max;
                            int charLimitPx = 30;
                            int fill = Game.min(filled, charLimitPx - 1);
                            if (charId >= fac.capacityAt()) {
                                fill = charLimitPx;
                            }
                            Game.drawClipped(graphics, this.gameData.iconSprites, arr2[0] + 16, gaugeY - 1, 93, 1, fill);
                            // sweeping highlight across the gauge
                            if (hasPlayer && this.frame % 160 > 80) {
                                // During frames 80 to 159 of each 160-frame cycle, a highlight
                                // sweeps right 2 pixels per frame.
                                int volt = (this.frame % 160 - 80) * 2;
                                if (volt < fill - 2) {
                                    graphics.setBlend(1, 55, 200);
                                    graphics.setColor(255, 255, 255);
                                    graphics.fillRect(volt + (arr2[0] + 16), gaugeY - 1, 2.0F, 16.0F);
                                    graphics.resetBlend();
                                }
                            }
                            int ty = gaugeY + 2;
                            if (mag.changedFlags[1][j] != 0) {
                                ty = MathUtils.edgeOffset(ty, ty - 4, 10, mag.changedFlags[1][j]);
                            }
                            this.gameData.drawNumber(graphics, 85, (long) charId, arr2[1], ty, 0, 4);
                        }
                        ++j;
                    }
                } else if (pageIdx == 3) {
                    // The exploration row draws the field strip.
                    this.drawField(graphics, y);
                }
            }
            ++i;
            childIdx += 44;
        }
        graphics.resetClip();
        if (this.mode2 == 0) {
            int barTop = listTop + 4;
            int barHeight = spriteLoader.getHeight() - 3 - barTop;
            // Touch regions are registered only while mode2 is 0. The scroll bar appears only when
            // the list has more than one row to scroll through.
            InputHandler.addRegion(graphics, 25, cameraX, listTop, spriteLoader.getWidth(), 44, 262144, RegionStyle.create());
            if (list.length > 1) {
                InputHandler.addRegion(graphics, 12, 233, barTop, 3, barHeight, 262144, RegionStyle.ofValues(new int[]{list.length, 1, 262144}));
            }
        }
    }

    /**
     * Draws the ceremony screen centred in a 240 by 240 area. It draws the banner, the award title
     * with the roulette or winner lines, the trophies, the presenter, the audience, the speech box
     * and the confetti, then restores the origin.
     */
    private void drawHeader(Graphics graphics) {
        int savedX = graphics.getOriginX();
        int savedY = graphics.getOriginY();
        // Centres the 240 by 240 layout on the screen.
        graphics.translate((spriteLoader.getWidth() - 240) / 2, (spriteLoader.getHeight() - 240) / 2);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0.0F, 0.0F, 240.0F, 240.0F);
        this.gameData.awardSprites.draw(graphics, 0.0F, 21.0F, 0);
        // Registers a full-screen input region while the ceremony is shown.
        InputHandler.registerFullScreen(5, 20);
        this.gameData.awardSprites.draw(graphics, 0.0F, 0.0F, 12, 0);
        if (this.gameData.record.ints[8] == 1) {
            graphics.setColor(255, 255, 255);
            graphics.drawOutlinedString(formatLabelPadded("第<0>回 <1>", this.gameData.record.ints[31] + "\t\u5168\u56fd\uff80\uff73\uff9d\u8a8c\uff76\uff6f\uff8c\uff9f"), 120.0F, 4.0F, Graphics.rgb(0, 76, 255), 2);

        } else {
            graphics.setColor(255, 255, 255);
            graphics.drawString(formatLabelPadded("第<0>回 <1>", this.gameData.record.ints[31] + "\t\u5168\u56fd\uff80\uff73\uff9d\u8a8c\uff76\uff6f\uff8c\uff9f"), 120.0F, 4.0F, 2);
        }
        // Step 0 shows the opening art.
        if (this.phase2 == 0) {
            this.gameData.awardSprites.drawAligned(graphics, 120.0F, 42.0F, 9, 0, 2);
        }
        if (this.phase2 == 1 || this.phase2 == 2) {
            int titleY;
            // awardIndex selects the row of awardResults whose first entry indexes missions.
            Mission mission = this.gameData.missions[this.awardResults[this.awardIndex][0]];
            // Cancelled awards show no title.
            if (!mission.repeatable) {
                titleY = 48;
                if (this.phase2 == 1) {
                    // In step 1 the title slides 5 pixels down into place.
                    titleY = Tween.interpolate(5, 0, 4, this.titleTimer, 80) + 48;
                }
                if (this.gameData.record.ints[8] == 1) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawOutlinedString(mission.name, 120.0F, titleY, Graphics.rgb(60, 100, 200), 2);

                } else {
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(mission.name, 120.0F, titleY, 2);
                }
                if (!isPortrait()) {
                    TextBox.drawWrapped(graphics, this.title2, 40.0F, 63.0F, 160.0F, 24.0F, Graphics.rgb(30, 30, 30), 0, 34);
                } else {
                    graphics.setColor(30, 30, 30);
                    graphics.drawString(this.title2, 120.0F, 69.0F, 2);
                }
                graphics.setColor(30, 30, 128);
                graphics.drawString(this.nextKey, 120.0F, 90.0F, 2);
            }
        }
        // Step 3 shows student 8 and the closing line.
        if (this.phase2 == 3) {
            this.gameData.drawCharacter(graphics, 80 - (!isPortrait() ? 12 : 0), 85, 1, 0, this.gameData.students[8].recordId);
            graphics.setColor(30, 30, 30);
            String str = getLabel("また来年");
            graphics.drawString(str, 128.0F, 73.0F, 2);
        }
        // the trophies flash for a short while during phase 2
        int blinkFrame = 0;
        if (this.phase2 == 2) {
            this.blinkTick++;
            // Trophies flash every 3 frames from frame 9 to 44 of step 2.
            if (9 <= this.blinkTick && this.blinkTick < 45) {
                blinkFrame = this.blinkTick / 3 % 2 + 1;
            }
        }
        int index = 0;
        while (index < 3) {
            // Three trophies at x 9, 29 and 49 use animations 6, 5 and 4.
            this.gameData.awardSprites.draw(graphics, 9 + index * 20, 145.0F, 2 - index + 4, blinkFrame);
            ++index;
        }
        this.gameData.awardSprites.draw(graphics, 0.0F, 146.0F, 3);
        this.gameData.awardSprites.draw(graphics, 222.0F, 148.0F, 7, blinkFrame);
        this.gameData.awardSprites.draw(graphics, 209.0F, 149.0F, 8);
        if (this.animState2[0] != -1) {
            Mission mission = this.gameData.missions[this.awardResults[this.awardIndex][0]];
            int frameIndex = 0;
            int animIndex;
            // Sliding in and out uses walk animation 28 or 29 by exit direction.
            if (this.animState2[0] == 0 || this.animState2[0] == 2) {
                animIndex = this.animState2[4] == 1 ? 28 : 29;
                frameIndex = this.animState2[3] / 3 % 4;

            } else if (this.animState2[3] > 5) {
                // After 5 holding frames, a 25-frame pose plays: 25 with the item held for
                // positive rewards, 31 for negative ones. Before that, pose 24 is shown.
                int cycle = (this.animState2[3] - 5) % 25;
                if (mission.rewardGold >= 0) {
                    animIndex = 25;
                } else {
                    animIndex = 31;
                }
                frameIndex = Game.min(cycle / 3, this.gameData.characterSprites.animations[animIndex].getFrameCount() - 1);
            } else {
                animIndex = 24;
            }
            int alpha = 128;
            // The shadow fades out over 3 frames while the presenter slides out.
            if (this.animState2[0] == 2) {
                alpha = Tween.interpolate(128, 0, 3, this.animState2[3], 0);
            }
            if (alpha > 0) {
                graphics.setBlend(1, alpha, 255);
                this.gameData.awardSprites.draw(graphics, this.animState2[1], this.animState2[2] + 152 - 1, 11);
                graphics.resetBlend();
            }
            int drawX = this.animState2[1];
            int drawY = this.animState2[2] + 152;
            this.gameData.drawCharacter(graphics, drawX, drawY, animIndex, frameIndex, 1);
            if (animIndex == 25) {
                // Elements 6 and 7 of the frame give the hand position where the item is drawn.
                int[] frameData = this.gameData.characterSprites.animations[animIndex].getFrame(frameIndex, 0);
                this.gameData.drawMissionItem(graphics, mission, drawX + frameData[6], drawY + frameData[7], this.frame);

            } else if (animIndex == 31) {
                this.gameData.drawMissionItem(graphics, mission, drawX - 12, drawY + 1, this.frame);
            }
        }
        index = 0;
        while (index < this.gridCells.length) {
            int frameCount = this.gameData.awardSprites.animations[1].getFrameCount();
            int column = 0;
            while (column < frameCount) {
                // A counter of 25 or more draws its audience sprite one pixel lower, so each
                // sprite bobs once per 50 ticks.
                int cellY = this.gridCells[index][column] >= 25 ? 166 : 165;
                this.gameData.awardSprites.draw(graphics, 0.0F, cellY, 1, column, index);
                ++column;
            }
            this.gameData.awardSprites.draw(graphics, 0.0F, 165.0F, 10, index);
            ++index;
        }

        this.gameData.awardSprites.draw(graphics, 0.0F, 197.0F, 12, 1);
        if (this.hoverIndex != -1) {
            // Speaker -2 is the presenter sprite; other values are character ids.
            if (this.hoverIndex == -2) {
                this.gameData.awardSprites.draw(graphics, 12.0F, 237.0F, 13);
            } else {
                this.gameData.drawCharacter(graphics, 12, 237, 1, 2, this.hoverIndex);
            }
        }
        if (this.hoverIndex != -1 && this.hint != null) {
            this.gameData.awardSprites.draw(graphics, 22.0F, 200.0F, 2, 0);
            if (this.labelView != null) {
                this.labelView.draw(graphics, 30.0F, 205.0F, this.labelTimer);
            }
        }
        if (this.markers != null) {
            index = 0;
            while (index < this.markers.size()) {
                int[] marker = (int[]) this.markers.elementAt(index);
                this.gameData.uiSprites.draw(graphics, marker[0], marker[1], 17, marker[2]);
                ++index;
            }
        }
        // Restores the saved origin.
        graphics.translate(savedX, savedY);
        graphics.resetClip();
    }

    /**
     * Draws the scene. The map is drawn into Game.mapImage, which is rebuilt when its size or
     * format differs, and it is redrawn only when the image was rebuilt or mode2 is 0 or 1. It
     * then draws the HUD, the funds, the bottom list, the side panel with either tab, and the
     * hints and notices. Mode2 5 ends with the ceremony screen.
     */
    private void render2(Graphics graphics) {
        phase = 1;
        int[] statusValues = this.gameData.record.ints;
        Town town = this.gameData.town;
        phase = 2;
        boolean recreated = false;
        // The map image is 100/60 of the screen plus 1. Example: 240 gives 401.
        int mapWidth = spriteLoader.getWidth() * 100 / 60 + 1;
        int mapHeight = spriteLoader.getHeight() * 100 / 60 + 1;
        if (Game.mapImage == null || Game.mapImage.getWidth() != mapWidth || Game.mapImage.getHeight() != mapHeight
                || ((Bitmap) Game.mapImage.getBitmap()).getConfig() != Bitmap.Config.RGB_565) {
            if (Game.mapImage != null) {
                Game.mapGraphics.dispose();
                Game.mapImage.dispose();
                Game.spareGraphics.dispose();
                Game.spareImage.dispose();
            }
            Game.mapImage = Image.create(mapWidth, mapHeight);
            Game.mapGraphics = Game.mapImage.getGraphics();
            Game.mapGraphics.setColor(0, 0, 0);
            Game.mapGraphics.fillRect(0.0F, 0.0F, mapWidth, mapHeight);
            Game.spareImage = Image.create(mapWidth, mapHeight);
            Game.spareGraphics = Game.spareImage.getGraphics();
            Game.spareGraphics.setColor(0, 0, 0);
            Game.spareGraphics.fillRect(0.0F, 0.0F, mapWidth, mapHeight);
            recreated = true;
        }
        // Outside interactive mode2 0, the list scroll snaps to the chosen row.
        if (!canProceed() || mode2 != 0) {
            budget = this.gameData.record.ints[26] * 100;
        }
        // While not interactive, cursorFrame snaps to the state's open or closed step.
        if (!canProceed()) {
            if (mode2 == 0) {
                cursorFrame = 0;
            } else if (mode2 == 1) {
                cursorFrame = 3;
            } else if (mode2 == 3) {
                cursorFrame = 3;
            } else if (mode2 == 5) {
                cursorFrame = 0;
            } else if (mode2 == 2) {
                cursorFrame = 3;
            } else if (mode2 == 4) {
                cursorFrame = 3;
            }
        }
        boolean placing = mode2 == 3 || mode2 == 4;
        boolean interactive = canProceed();
        int offsetX = cameraX - scrollX;
        int offsetY = hudHeight - scrollY;
        phase = 3;
        try {
            // Visible units are marked and projected to the screen. Errors here are ignored.
            for (int index = 0; index < this.gameData.soldiers.size(); index++) {
                Soldier soldier = (Soldier) this.gameData.soldiers.elementAt(index);
                soldier.marked = false;
                soldier.screenX = soldier.posX;
                soldier.screenY = soldier.posY - soldier.tileCost() - Soldier.baseHeight();
                if (soldier.isInView()) {
                    soldier.marked = true;
                    soldier.setTargetTile(offsetX, offsetY);
                }
            }
        } catch (Exception ignored) {
            // errors while updating the units are ignored
        }
        phase = 5;
        int translateX = graphics.getOriginX();
        int translateY = graphics.getOriginY();
        int screenWidth = spriteLoader.getWidth();
        int screenHeight = spriteLoader.getHeight();
        phase = 6;
        // Other states reuse the last map image unchanged.
        if (recreated || mode2 == 0 || mode2 == 1) {
            Graphics offscreen = graphics;
            try {
                offscreen = uiManager.acquire(Game.mapGraphics);
                this.gameData.prepareMap();
                int[][] layers = drawMenuLayers();
                viewRect[0] = cameraX;
                viewRect[1] = hudHeight;
                viewRect[2] = screenWidth;
                viewRect[3] = viewHeight;
                // Draws the world into the sprite queue, then the HUD into the background image.
                drawWorld(viewRect, layers);
                for (int layer = 0; layer < 4; layer++) {
                    this.gameData.setLayerScroll(layer, offsetY * 100);
                }
                drawSelectionHud();
                // Copies the background except the 44-pixel list strip.
                offscreen.drawRegion(this.gameData.backgroundImage, 0.0F, 0.0F, 0, 0, screenWidth, spriteLoader.getHeight() - 44);
                // The clock sprite steps every 14400 seconds: y = (seconds / 14400 % 6) * 3 + 3.
                // Example: 30000 gives 9.
                this.gameData.uiSprites.draw(offscreen, 130.0F, this.gameData.record.ints[3] / 14400 % 6 * 3 + 3, 11);
                offscreen.setClip((float) cameraX, (float) hudHeight, (float) screenWidth, (float) (spriteLoader.getHeight() - hudHeight - 44));
                int clipX = cameraX;
                int clipY = hudHeight;
                int clipWidth = screenWidth;
                spriteLoader.getHeight();
                int clipTop = hudHeight;
                DrawBatch.begin();
                InputHandler.clearRegions(7, 22);
                offscreen.translate(0, (spriteLoader.getHeight() - 240) / 2);
                if (layers != null) {
                    Graphics layerGraphics = Game.mapGraphics;
                    for (int layer = 0; layer < layers.length; layer++) {
                        layerGraphics.setClip((float) layers[layer][0], (float) layers[layer][1], (float) layers[layer][2], (float) layers[layer][3]);
                        // Layers 1 and 2 are drawn into their clip rectangles, then layer 0 with
                        // bit 0 masked off.
                        this.gameData.drawLayer(layerGraphics, layer + 1, BitUtil.andNot(-1, 1));
                        layerGraphics.resetClip();
                    }
                }
                this.gameData.drawLayer(offscreen, 0, BitUtil.andNot(-1, 1));
                this.gameData.finishLayers();
                phase = 20;
                // The remaining layer-0 sprites and the units are drawn only when the screen is
                // interactive.
                if (interactive) {
                    this.gameData.drawLayer(offscreen, 0, 1);
                }
                phase = 26;
                if (interactive) {
                    this.gameData.drawUnits(offscreen, -offsetX, -offsetY);
                }
                phase = 31;
                offscreen.translate(translateX, translateY);
                DrawBatch.end();
                offscreen.resetClip();
                int moneyX;
                if (this.gameData.hasFlag(4)) {
                    moneyX = 181;
                } else {
                    moneyX = 185;
                }
                this.gameData.iconSprites.drawFrame(offscreen, moneyX, hudHeight + 2, 80, 0);
                this.gameData.iconSprites.draw(offscreen, moneyX + 5, hudHeight + 2 + 4, 79);
                int numberX = moneyX + 50;
                int numberY = hudHeight + 2 + 6;
                // the money counter bounces while moneyBounce runs down
                int bounceY = moneyBounce > 0
                        ? numberY - MathUtils.round(Trig.sin(moneyBounce * 60)
                        * Tween.ease(2.0F, 0.0F, 10.0F, moneyBounce, 0.0F)) : numberY;
                // The money count is record.ints[15]. The bounce follows a sine that eases from 2
                // pixels to 0 over the 10 phases.
                this.gameData.drawNumber(offscreen, 32, (long) this.gameData.record.ints[15], numberX, bounceY, 0, 4);
                // Ticker states other than 0 and 1 show the ticker, hidden while the exploration
                // row is selected. States 4, 5 and 6 bounce the text.
                if (this.gameData.tickerState != 0 && this.gameData.tickerState != 1) {
                    int tickerState = this.gameData.tickerState;
                    if (tickerState != 4 && tickerState != 6 && tickerState != 5) {
                        tickerBounce = 0;
                    } else {
                        tickerBounce++;
                    }
                    if (getChoice() != 3) {
                        Message message = this.gameData.tickerMessages[this.gameData.messageIndex];
                        int tickerY = hudHeight + 33;
                        int tickerWidth = this.gameData.uiSprites.animations[64].getFrame(0, 0)[4];
                        int tickerX = 240 - tickerWidth;
                        this.gameData.hasFlag(4);
                        this.gameData.uiSprites.draw(offscreen, tickerX, tickerY, 64);
                        int textX = Tween.marquee(tickerX + 7, tickerWidth + tickerX - 8,
                                message.strings[this.gameData.messageFlag], this.gameData.tickerScroll, 0);
                        int textY = tickerY + 5;
                        if (tickerBounce > 0 && tickerBounce % 12 < 8) {
                            textY -= MathUtils.edgeOffset(0, 4, 8, tickerBounce % 12);
                        }
                        if (this.gameData.tickerState != 4 && this.gameData.tickerState != 6) {
                            this.gameData.tickerText.draw(offscreen, textX, textY, 3);
                        } else {
                            this.gameData.iconSprites.drawAligned(offscreen, textX + 1, textY + 2, 97, 0, 66);
                        }
                    }
                } else {
                    tickerBounce = 0;
                }
            } finally {
                // The finally block releases the off-screen graphics and copies the map image to
                // the screen even if drawing failed.
                uiManager.release(offscreen);
                graphics.drawImage(Game.mapImage, 0.0F, 0.0F, screenWidth, screenHeight, 0, 0, screenWidth, screenHeight);
            }
        } else {
            graphics.drawImage(Game.mapImage, 0.0F, 0.0F, screenWidth, screenHeight, 0, 0, screenWidth, screenHeight);
        }
        // Funds are drawn black, or red when negative.
        if (this.gameData.record.longs[0] >= 0L) {
            graphics.setColor(Graphics.rgb(0, 0, 0));
        } else {
            graphics.setColor(Graphics.rgb(255, 0, 0));
        }
        graphics.drawString(formatWithUnit(this.gameData.record.longs[0], "\u4e07\u5186"), 231.0F, 6.0F, 4);
        drawList(graphics);
        boolean dialogOpen = false;
        // A priority-4 menu that is active counts as an open dialog.
        if (!canProceed()) {
            int panelCount = loop.getTaskCount();
            for (int index = 0; index < panelCount; index++) {
                Task panel = loop.getTask(index);
                if (panel.getPriority() == 4 && ((MenuScreen) panel).isActive()) {
                    dialogOpen = true;
                    break;
                }
            }
        }
        // Grid, placing or dialog states show the top bar with the town budget.
        if (mode2 == 2 || placing || dialogOpen) {
            this.gameData.uiSprites.draw(graphics, 0.0F, 0.0F, 57);
            if (this.gameData.town.funds >= 0L) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(255, 0, 0);
            }
            if (!isPortrait()) {
                graphics.drawString(formatWithUnit(this.gameData.town.funds, "\u4e07\u5186"), 231.0F, 6.0F, 4);
            } else {
                graphics.drawString(formatLargeNumber(this.gameData.town.funds, "\u4e07\u5186"), 231.0F, 6.0F, 4);
            }
        }
        // The side panel exists once flag 4 is set.
        if (this.gameData.hasFlag(4)) {
            int panelLeft = 50;
            int panelRight = spriteLoader.getWidth() - 1;
            int panelTop = hudHeight + (spriteLoader.getHeight() - 240);
            int panelBottom = spriteLoader.getHeight() - 44 - 1;
            // Placing states widen the panel to full width and raise it 22 pixels.
            if (mode2 == 3 || mode2 == 4) {
                panelLeft = 0;
                panelRight = spriteLoader.getWidth() - 240 + 240;
                panelTop -= 22;
            }
            int panelWidth = panelRight - panelLeft;
            // The slide eases from panelWidth-5 at step 0 to 0 at step 3, so the panel is fully in
            // place once cursorFrame reaches 3.
            int slide = Tween.interpolate(panelWidth - 5, 0, 3, cursorFrame, 80);
            int right = panelRight + slide;
            int left = panelLeft + slide;
            // Draws the frame at its slid position.
            drawWindow(graphics, left, panelTop, right - left + 1, panelBottom - panelTop + 1);
            if (mode2 == 0 || mode2 == 2) {
                if (!canProceed()) {
                    // In modes 0 and 2 a non-interactive screen stops here, after the frame and
                    // before any regions, the panel contents, the hints or the mode2 5 overlay.
                    return;
                }
                // The arrow nudges 1 pixel every 10 frames: left in modes 0 and 2, right in mode2
                // 1.
                InputHandler.addSpriteButton(graphics, 23, left + 0 - frame / 10 % 2, (panelBottom - panelTop) / 2 + panelTop + 2,
                        this.gameData.iconSprites, 3, 16, RegionStyle.create().margins(15, 30, 25, 25));
            }
            if (mode2 == 1) {
                InputHandler.addSpriteButton(graphics, 23, left + 0 + frame / 10 % 2, (panelBottom - panelTop) / 2 + panelTop + 2,
                        this.gameData.iconSprites, 1, 18, RegionStyle.create().margins(15, 30, 25, 25));
            }
            // In mode2 0, tapping the panel edge sends 18.
            if (mode2 == 0) {
                InputHandler.addRegion(graphics, 4, left - 20, panelTop, right - left + 11, panelBottom - panelTop + 1, 18,
                        RegionStyle.of(32));
            }
            // Contents are drawn once the slide has started.
            if (cursorFrame > 0) {
                int innerX = left + 3;
                int innerY = panelTop + 3;
                panelWidth -= 4;
                int[] titleFrame = this.gameData.uiSprites.animations[31].getFrame(0, 0);
                int titleStep;
                for (int dx = 0; dx < panelWidth; dx += titleStep) {
                    titleStep = Game.min(panelWidth - dx, titleFrame[4]);
                    graphics.drawRegion(this.gameData.uiSprites.images[titleFrame[1]], innerX + dx, innerY, titleFrame[2],
                            titleFrame[3], titleStep, titleFrame[5]);
                }
                if (this.gameData.record.ints[8] == 1) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawOutlinedString(this.gameData.record.strings[1], panelWidth / 2 + innerX, innerY + 18 - 3,
                            Graphics.rgb(30, 30, 30), 66);
                } else {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(this.gameData.record.strings[1], panelWidth / 2 + innerX, innerY + 18 - 3, 66);
                }
                graphics.setColor(217, 206, 190);
                graphics.drawLine(left + 2, innerY + 18, right - 1, innerY + 18);
                int contentTop = innerY + 18 + 3;
                // The tab scroll region sends 983040, which selects the tab.
                if ((mode2 == 1 || mode2 == 3) && canProceed()) {
                    InputHandler.addRegion(graphics, 12, right - 7, contentTop + 1, 3, panelBottom - contentTop - 4, 983040,
                            RegionStyle.ofValues(new int[]{2, 1, 983040}));
                    // Mode2 1 splits the panel into two regions, sending 16 and 20.
                    if (!placing && mode2 != 3) {
                        InputHandler.addRegion(graphics, 4, innerX - 20, contentTop + 1, 40, panelBottom - contentTop - 4, 16);
                        InputHandler.addRegion(graphics, 4, innerX + 20, contentTop + 1, right - 90, panelBottom - contentTop - 4, 20);
                    }
                }
                int textRight = right - 8;
                int textLeft = left + 10;
                int rowY = innerY + 18 + 6;
                if (this.tab == 0) {
                    // Bottom edge of the graph.
                    int graphBottom = rowY + 16 + 12 + 25;
                    // bar graph of the last 25 budget entries
                    if (this.gameData.town.rankings.size() > 0) {
                        int first = Game.max(this.gameData.town.rankings.size() - 25, 0);
                        for (int bar = 0; bar < 25; bar++) {
                            int entry = first + bar;
                            if (entry >= this.gameData.town.rankings.size()) {
                                break;
                            }
                            // Bar height is (value - avgValue)*12/dropCount + 12, centred on
                            // 12 pixels. If any visible bar would exceed 25, the range is
                            // recomputed once before the bars are drawn.
                            if ((((int[]) this.gameData.town.rankings.elementAt(entry))[1] - avgValue) * 12 / dropCount + 12 > 25) {
                                updateAverage();
                                break;
                            }
                        }
                        for (int bar = 0; bar < 25; bar++) {
                            int entry = first + bar;
                            if (entry >= this.gameData.town.rankings.size()) {
                                break;
                            }
                            // Bars have a minimum height of 1.
                            int barHeight = (((int[]) this.gameData.town.rankings.elementAt(entry))[1] - avgValue) * 12 / dropCount + 12;
                            if (barHeight <= 0) {
                                barHeight = 1;
                            }
                            // 5 pixels per bar with a 3-pixel body.
                            int barX = bar * 5 + textLeft;
                            graphics.setColor(255, 60, 20);
                            graphics.fillRect(barX, graphBottom - barHeight, 3.0F, barHeight);
                            graphics.setColor(255, 160, 60);
                            graphics.fillRect(barX, graphBottom - barHeight, 1.0F, barHeight);
                            graphics.setColor(190, 0, 0);
                            graphics.fillRect(barX + 3 - 1, graphBottom - barHeight, 1.0F, barHeight);
                        }
                    }
                    int barLeft = textLeft - 4;
                    int barRight = textRight - 5 + 4;
                    this.gameData.uiSprites.drawFrame(graphics, barLeft, rowY - 2, 32, 2);
                    this.gameData.uiSprites.drawFrame(graphics, barRight - 4, rowY - 2, 32, 4);
                    int fillX = barLeft + 4;
                    int[] fillFrame = this.gameData.uiSprites.animations[32].getFrame(3, 0);
                    int fillWidth = barRight - 4 - fillX;
                    int fillStep;
                    for (int dx = 0; dx < fillWidth; dx += fillStep) {
                        fillStep = Game.min(fillWidth - dx, fillFrame[4]);
                        graphics.drawRegion(this.gameData.uiSprites.images[fillFrame[1]], fillX + dx, rowY - 2, fillFrame[2],
                                fillFrame[3], fillStep, fillFrame[5]);
                    }
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(Font.of("11,,"), getLabel("\u4e8b\u696d\u4e88\u7b97"), textLeft, rowY);
                    graphics.setColor(30, 30, 30);
                    if (!isPortrait()) {
                        graphics.drawString(Font.of("11,,"), formatTenThousand(this.gameData.town.funds, true), textRight - 5, rowY, 4);
                    } else {
                        graphics.drawString(formatCompactNumber(this.gameData.town.funds), textRight - 5, rowY, 4);
                    }
                    int populationY = rowY + 17;
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(Font.of("11,,"), getLabel("\u7dcf\u4eba\u53e3"), textLeft, populationY);
                    graphics.setColor(30, 30, 30);
                    graphics.drawString(Font.of("11,,"), formatLabelPadded("<0>\u4eba", formatWithCommas((long) this.gameData.town.computeRating())),
                            textRight - 5, populationY, 4);
                    graphics.setColor(217, 206, 190);
                    graphics.drawLine(left + 2, graphBottom, textRight - 3, graphBottom);
                    int statsX = textRight - 95;
                    int infoY = graphBottom + 5 + 4;
                    int labelX = left + 10;
                    int valueX = labelX + 72;
                    int columnRight;
                    if (placing) {
                        valueX += 20;
                        columnRight = statsX - 5;
                    } else {
                        columnRight = statsX;
                    }
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(Font.of("11,,"), getLabel("\u4e8b\u696d"), labelX, infoY);
                    graphics.setColor(30, 30, 30);
                    Font labelFont = Font.of("11,,");
                    graphics.drawString(labelFont, formatLabel("<0> \u4ef6", Town.countType3()), valueX, infoY, 4);
                    int zoneY = infoY + 21;
                    int zoneCount = 0;
                    MathUtils.fill(zoneIndices, -1);
                    // Zones under work (state 2) fill the first two columns.
                    for (int zoneIndex = 0; zoneIndex < this.gameData.zones.length; zoneIndex++) {
                        if (this.gameData.zones[zoneIndex].state == 2) {
                            zoneIndices[zoneCount] = zoneIndex;
                            zoneCount++;
                        }
                    }
                    for (int column = 0; column < 2; column++) {
                        CityZone zone;
                        if (zoneIndices[column] == -1) {
                            zone = null;
                        } else {
                            zone = this.gameData.zones[zoneIndices[column]];
                        }
                        int[] rect = this.gameData.columnBounds(labelX, columnRight, 1, column, 2);
                        if (zone == null) {
                            this.gameData.uiSprites.draw(graphics, rect[0], zoneY, 66);
                        } else {
                            this.gameData.iconSprites.drawFrame(graphics, rect[0], zoneY, 13, zone.recordId);
                        }
                        int progressX = rect[0] + 14;
                        // Each column has a progress bar, empty when there is no zone.
                        Game.drawBar(graphics, progressX, zoneY + 8, rect[1] - progressX, 6, zone);
                    }
                    int landY = zoneY + 21;
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(Font.of("11,,"), getLabel("\u571f\u5730"), labelX, landY);
                    graphics.setColor(30, 30, 30);
                    graphics.drawString(Font.of("11,,"), formatLabelPadded("<0>/<1> \uff8f\uff7d",
                            this.gameData.town.usedSlots + "\t" + this.gameData.town.slotCount), valueX, landY, 4);
                    int shopY = landY + 21;
                    MathUtils.fill(shopIndices, -1);
                    int shopCount = 0;
                    // Shops moving in or out fill the three columns.
                    for (int shopIndex = 0; shopIndex < this.gameData.town.facilities.size(); shopIndex++) {
                        if (((Building2) this.gameData.town.facilities.elementAt(shopIndex)).status != 0) {
                            shopIndices[shopCount] = shopIndex;
                            shopCount++;
                        }
                    }
                    for (int column = 0; column < 3; column++) {
                        Building2 shop;
                        if (shopIndices[column] == -1) {
                            shop = null;
                        } else {
                            shop = (Building2) this.gameData.town.facilities.elementAt(shopIndices[column]);
                        }
                        CityFacility facility = shop != null ? shop.getBuildingType() : null;
                        int[] rect = this.gameData.columnBounds(labelX - (!placing ? 5 : 0), columnRight, 1, column, 3);
                        int progressX = rect[0] + 17;
                        Game.drawBar(graphics, progressX, shopY + 8, rect[1] - progressX, 6, shop);
                        if (shop == null) {
                            this.gameData.uiSprites.draw(graphics, rect[0], shopY - 6, 65);
                        } else {
                            this.gameData.drawFacilityIcon(graphics, rect[0] + 3, shopY - 1, facility);
                        }
                    }
                    int statsLeft = statsX + 8;
                    int statsRight = textRight - 5;
                    // Income per badge for the first four badges.
                    for (int stat = 0; stat < 4; stat++) {
                        Badge badge = this.gameData.badges[stat];
                        this.gameData.uiSprites.drawAligned(graphics, (statsRight - statsLeft) / 2 + statsLeft, infoY - 5, 32, 1, 2);
                        this.gameData.iconSprites.drawFrame(graphics, statsLeft, infoY - 2, 54, badge.recordId);
                        graphics.setColor(60, 100, 200);
                        graphics.drawString(Font.of("10,-3,+1"), badge.name, statsLeft + 20, infoY);
                        graphics.setColor(30, 30, 30);
                        this.gameData.drawNumber(graphics, 37, (long) town.incomes[stat], statsRight, infoY, 0, 4);
                        infoY += 21;
                    }
                    if (placing) {
                        int buttonY = panelBottom - 18;
                        graphics.setColor(60, 100, 200);
                        // The push-forward button is enabled only while the screen is interactive.
                        int[] button = this.gameData.layoutText(graphics, getLabel("\u4e8b\u696d\u3092\u63a8\u9032\u3059\u308b"),
                                (textRight - left) / 2 + left, buttonY, 2, canProceed(), 10, canProceed(), this, frame);
                        InputHandler.addRegion(graphics, button[0], button[1], button[2], button[3]);
                        // marks the button when some open zone can be pushed forward
                        boolean pushable = false;
                        for (int zoneIndex = 0; zoneIndex < this.gameData.zones.length; zoneIndex++) {
                            CityZone zone = this.gameData.zones[zoneIndex];
                            // Only new zones in state 1 count. Those with flag 4 or 8 need a
                            // student with the same flag.
                            if (zone.state != 1 || !zone.isNew) {
                                continue;
                            }
                            if (zone.hasFlag(4)) {
                                int count = 0;
                                for (int member = 0; member < this.gameData.students.length; member++) {
                                    if (this.gameData.students[member].hasFlag(4)) {
                                        count++;
                                    }
                                }
                                if (count == 0) {
                                    continue;
                                }
                            }
                            if (!zone.hasFlag(8)) {
                                pushable = true;
                                break;
                            }
                            int count = 0;
                            for (int member = 0; member < this.gameData.students.length; member++) {
                                if (this.gameData.students[member].hasFlag(8)) {
                                    count++;
                                }
                            }
                            if (count != 0) {
                                pushable = true;
                                break;
                            }
                        }
                        if (pushable) {
                            int markX = (textRight - left) / 2 + left - 76;
                            this.gameData.iconSprites.draw(graphics, (!isPortrait() ? 20 : 0) + markX, buttonY + 3, 19);
                        }
                    }
                } else if (this.tab == 1) {
                    int barLeft = textLeft - 4;
                    int barRight = textRight - 5 + 4;
                    this.gameData.uiSprites.drawFrame(graphics, barLeft, rowY - 2, 32, 2);
                    this.gameData.uiSprites.drawFrame(graphics, barRight - 4, rowY - 2, 32, 4);
                    int fillX = barLeft + 4;
                    int[] fillFrame = this.gameData.uiSprites.animations[32].getFrame(3, 0);
                    int fillWidth = barRight - 4 - fillX;
                    int fillStep;
                    for (int dx = 0; dx < fillWidth; dx += fillStep) {
                        fillStep = Game.min(fillWidth - dx, fillFrame[4]);
                        graphics.drawRegion(this.gameData.uiSprites.images[fillFrame[1]], fillX + dx, rowY - 2, fillFrame[2],
                                fillFrame[3], fillStep, fillFrame[5]);
                    }
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(Font.of("11,,"), getLabel("\u4e8b\u696d\u4e88\u7b97"), textLeft, rowY);
                    graphics.setColor(30, 30, 30);
                    if (!isPortrait()) {
                        graphics.drawString(Font.of("11,,"), formatTenThousand(this.gameData.town.funds, true), textRight - 5, rowY, 4);
                    } else {
                        graphics.drawString(formatCompactNumber(this.gameData.town.funds), textRight - 5, rowY, 4);
                    }
                    int lineY = rowY + 17;
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(Font.of("11,,"), getLabel("\u4eca\u5e74\u306e\u53ce\u652f"), textLeft, lineY);
                    // Yearly balance: blue when positive, red when negative.
                    long yearBalance = this.gameData.town.ledger[1][0] - this.gameData.town.ledger[1][1];
                    if (yearBalance > 0L) {
                        graphics.setColor(0, 0, 200);
                    } else if (yearBalance < 0L) {
                        graphics.setColor(255, 0, 0);
                    } else {
                        graphics.setColor(30, 30, 30);
                    }
                    if (!isPortrait()) {
                        graphics.drawString(Font.of("11,,"), (yearBalance > 0L ? "+" : "") + formatTenThousand(yearBalance, true),
                                textRight - 5, lineY, 4);
                    } else {
                        graphics.drawString((yearBalance > 0L ? "+" : "") + formatCompactNumber(yearBalance), textRight - 5, lineY, 4);
                    }
                    lineY += 17;
                    int countX = textLeft + 52;
                    if (placing) {
                        countX += 20;
                    }
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(Font.of("11,,"), getLabel("\u304a\u5e97"), textLeft, lineY);
                    graphics.setColor(30, 30, 30);
                    graphics.drawString(Font.of("11,,"), formatLabel("<0>\u4ef6", town.countActiveSlots()), countX, lineY, 4);
                    this.gameData.iconSprites.drawFrame(graphics, countX + 4, lineY + 5, 42, 1);
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(Font.of("11,,"), getLabel("\u6cd5\u4eba\u7a0e"), countX + 15, lineY);
                    graphics.setColor(30, 30, 30);
                    if (!isPortrait()) {
                        graphics.drawString(Font.of("11,,"), formatTenThousand(town.reserve, true), textRight - 4, lineY, 4);
                    } else {
                        graphics.drawString(formatCompactNumber(town.reserve), textRight - 4, lineY, 4);
                    }
                    lineY += 17;
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(Font.of("11,,"), getLabel("\u4e8b\u696d"), textLeft, lineY);
                    graphics.setColor(30, 30, 30);
                    graphics.drawString(Font.of("11,,"), formatLabel("<0>\u4ef6", Town.countType3()), countX, lineY, 4);
                    this.gameData.iconSprites.drawFrame(graphics, countX + 4, lineY + 4, 42, 1);
                    graphics.setColor(60, 100, 200);
                    Font labelFont = Font.of("11,,");
                    String upkeepLabel = getLabel("\u7dad\u6301\u8cbb");
                    countX += 15;
                    graphics.drawString(labelFont, upkeepLabel, countX, lineY);
                    graphics.setColor(30, 30, 30);
                    if (!isPortrait()) {
                        graphics.drawString(Font.of("11,,"), formatTenThousand(Town.totalType3Value(), true), textRight - 5, lineY, 4);
                    } else {
                        graphics.drawString(formatCompactNumber(Town.totalType3Value()), textRight - 5, lineY, 4);
                    }
                    // position of each slot inside the shop that covers it, 0 for the first slot
                    int[] cellOffsets = computeStreaks();
                    // The grid is centred under the text area.
                    int gridX = (textRight - 5 - textLeft) / 2 + textLeft - 85;
                    int gridY = panelBottom - 3 - 77;
                    int selected = selectedCell[1] * 10 + selectedCell[0];
                    // In grid states, the selected shop's details box is shown.
                    if ((mode2 == 2 || mode2 == 4) && selected < town.slots.length && town.slots[selected] != null) {
                        Building2 shop = this.gameData.town.slots[selected];
                        CityFacility facility = shop.getBuildingType();
                        int boxLeft = left + 10;
                        int boxRight = textRight + 0;
                        int boxBottom = gridY - 3;
                        if (placing) {
                            boxBottom -= 22;
                        }
                        // The box is 79 pixels high and ends 3 above the grid, or 25 above in
                        // placing states.
                        int boxTop = boxBottom - 79;
                        int divider = boxRight - 60;
                        Game.drawBox(graphics, boxLeft, boxTop, boxRight, boxBottom);
                        int nameX = boxLeft + 20;
                        int iconY = boxTop + 7;
                        this.gameData.drawFacilityIcon(graphics, nameX, iconY, facility);
                        this.gameData.iconSprites.drawAligned(graphics, divider - 30, iconY, 14, 0, 4);
                        this.gameData.drawStars(graphics, divider - 10 + (facility.cost > 1 ? 10 : 0), iconY + 1, facility.rank, 4);
                        int nameY = iconY + 18;
                        graphics.setColor(30, 30, 30);
                        graphics.drawString(shop.getDisplayName(), (divider - 10 - nameX) / 2 + nameX, nameY, 2);
                        int detailY = nameY + 18;
                        graphics.setColor(60, 100, 200);
                        graphics.drawString(getLabel("\u7a0e\u53ce"), nameX, detailY);
                        // A price of -1 shows no tax.
                        if (facility.priceAt() == -1) {
                            graphics.setColor(128, 128, 128);
                            graphics.drawString(getLabel("\u306a\u3057"), divider - 10, detailY, 4);
                        } else {
                            graphics.setColor(30, 30, 30);
                            if (!isPortrait()) {
                                graphics.drawString(formatTenThousand(shop.revenue, true), divider - 10, detailY, 4);
                            } else {
                                graphics.drawString(formatCompactNumberAlt(shop.revenue), divider - 10, detailY, 4);
                            }
                        }
                        detailY += 18;
                        // A shop at rest shows its eviction fee, red when the budget can't cover
                        // it. A shop moving shows its progress percentage.
                        if (shop.status == 0) {
                            graphics.setColor(60, 100, 200);
                            graphics.drawString(getLabel("\u7acb\u9000"), nameX, detailY);
                            int leaveCost = facility.evictionFee();
                            graphics.setColor(30, 30, 30);
                            if (!this.gameData.hasBudget((long) leaveCost)) {
                                graphics.setColor(255, 0, 0);
                            }
                            if (!isPortrait()) {
                                graphics.drawString(formatTenThousand((long) leaveCost, true), divider - 10, detailY, 4);
                            } else {
                                graphics.drawString(formatCompactNumberAlt((long) leaveCost), divider - 10, detailY, 4);
                            }
                        } else if (shop.status == 1) {
                            graphics.setColor(60, 100, 200);
                            graphics.drawString(getLabel("\u8a98\u81f4\u4e2d"), nameX, detailY);
                            graphics.setColor(30, 30, 30);
                            graphics.drawString(shop.progress * 100 / shop.level + "%", divider - 10, detailY, 4);
                        } else if (shop.status == 2) {
                            graphics.setColor(60, 100, 200);
                            graphics.drawString(getLabel("\u7acb\u9000\u304d"), nameX, detailY);
                            graphics.setColor(30, 30, 30);
                            graphics.drawString(shop.progress * 100 / shop.level + "%", divider - 10, detailY, 4);
                        }
                        graphics.setColor(200, 200, 200);
                        boxBottom -= 5;
                        graphics.drawLine(divider + 4, boxTop + 5, divider + 4, boxBottom);
                        // One effect icon per badge, with its level if it is not -1.
                        for (int effectIndex = 0; effectIndex < facility.ageRates.length; effectIndex++) {
                            Badge badge = this.gameData.badges[effectIndex];
                            int effectY = boxTop + 7 + effectIndex * 18;
                            this.gameData.iconSprites.drawFrame(graphics, divider + 10, effectY - 2, 54, badge.recordId);
                            int effect = facility.levelValue(effectIndex);
                            if (effect != -1) {
                                this.gameData.iconSprites.drawAligned(graphics, boxRight - 10, effectY + 1, 72, effect, 4);
                            }
                        }
                    }
                    if (placing) {
                        gridY -= 20;
                    }
                    int gridLeft;
                    int gridWidth;
                    // Cells are 22 pixels apart in placing states and 17 otherwise. Rows are 19
                    // pixels apart.
                    if (placing) {
                        gridLeft = textLeft;
                        gridWidth = 216;
                    } else {
                        gridLeft = gridX;
                        gridWidth = 171;
                    }
                    graphics.setColor(48, 48, 48);
                    graphics.fillRect(gridLeft, gridY, gridWidth, 77.0F);
                    graphics.setColor(128, 128, 128);
                    graphics.drawRect(gridLeft, gridY, gridWidth, 77.0F);
                    graphics.setColor(96, 96, 96);
                    graphics.drawRect(gridLeft + 1, gridY + 1, gridWidth - 2, 75.0F);
                    graphics.setColor(64, 64, 64);
                    graphics.drawRect(gridLeft + 2, gridY + 2, gridWidth - 4, 73.0F);
                    // 40 slots, 10 to a row
                    for (int cell = 0; cell < 40; cell++) {
                        int cellX = gridLeft + (placing ? 22 : 17) * (cell % 10);
                        int cellY = gridY + cell / 10 * 19;
                        // Cells beyond the town's slot count stay blank.
                        if (cell < town.slots.length) {
                            this.gameData.gridSprites.drawFrame(graphics, cellX, cellY, 0, 0);
                        }
                    }
                    for (int cell = 0; cell < 40; cell++) {
                        int cellX = gridLeft + (placing ? 22 : 17) * (cell % 10);
                        int cellY = gridY + cell / 10 * 19;
                        if (cell < town.slots.length && town.slots[cell] != null) {
                            this.gameData.gridSprites.drawFrame(graphics, cellX, cellY, 0, 1);
                        }
                    }
                    int colorOffset = 0;
                    int barOffset = 0;
                    int cell;
                    // noShopsYet is set when a placing state is shown with slot 0 empty.
                    if (mode2 != 3 && mode2 != 4 || town.slots[0] != null) {
                        noShopsYet = false;
                        cell = 0;
                    } else {
                        noShopsYet = true;
                        cell = 0;
                    }
                    // Each run of one shop within a row is drawn once. Then cell jumps to the end
                    // of the run.
                    while (cell < 40) {
                        int column = cell % 10;
                        int row = cell / 10;
                        if (cell < town.slots.length && town.slots[cell] != null) {
                            Building2 shop = town.slots[cell];
                            CityFacility facility = shop.getBuildingType();
                            // The colour and bar offsets restart at a shop's first slot, so the
                            // pattern continues across rows.
                            if (cellOffsets[cell] == 0) {
                                barOffset = 0;
                                colorOffset = 0;
                            }
                            // end of this shop's run within the current row
                            int end;
                            for (end = cell + 1; end < town.slots.length && town.slots[end] != null && cellOffsets[end] != 0
                                    && end % 10 != 0; end++) {}
                            int cellX = gridLeft + (placing ? 22 : 17) * column;
                            int cellY = gridY + row * 19;
                            int spanWidth = (placing ? 22 : 17) * (end - cell - 1) + 18;
                            int boxWidth;
                            // A shop that continues onto the next row extends one pixel right. One
                            // that started on the row above extends one pixel left.
                            if (cellOffsets[end - 1] < facility.cost - 1) {
                                boxWidth = spanWidth + 1;
                            } else {
                                boxWidth = spanWidth;
                            }
                            int boxX;
                            if (cellOffsets[cell] != 0) {
                                boxWidth++;
                                boxX = cellX - 1;
                            } else {
                                boxX = cellX;
                            }
                            graphics.setColor(255, 255, 255);
                            graphics.drawRect(boxX + 1, cellY + 1, boxWidth - 2, 16.0F);
                            graphics.setColor(29, 29, 70);
                            graphics.fillRect(boxX + 1, cellY + 20 - 3, boxWidth - 2, 2.0F);
                            int[] colorFrame = this.gameData.gridSprites.animations[2].getFrame(facility.kind, 0);
                            // Shops moving in or out draw their colour at half blend.
                            if (shop.status != 0) {
                                graphics.setBlend(0, 128, 0);
                            }
                            int colorY = cellY + 2;
                            int colorX = boxX + 2;
                            int colorEnd = colorX + boxWidth - 4;
                            int colorStep;
                            for (; colorX < colorEnd; colorX += colorStep) {
                                colorStep = Game.min(colorEnd - colorX, colorFrame[4] - colorOffset);
                                graphics.drawRegion(this.gameData.gridSprites.images[colorFrame[1]], colorX, colorY, colorOffset,
                                        colorFrame[2], colorStep, colorFrame[5]);
                                colorOffset = (colorOffset + colorStep) % colorFrame[4];
                            }
                            if (shop.status != 0) {
                                graphics.resetBlend();
                            }
                            int[] sizeFrame = this.gameData.gridSprites.animations[1].getFrame(facility.cost - 1, 0);
                            int barY = cellY + 20 - 3;
                            int barX = boxX + 1;
                            int barEnd = barX + boxWidth - 2;
                            if (shop.status != 0) {
                                // a shop moving in or out fills its bar by progress
                                int filled = (shop.status == 1 ? shop.progress : shop.level - shop.progress) * (facility.cost * 100)
                                        / shop.level - cellOffsets[cell] * 100;
                                // The bar covers this run's share of the shop. Example: moving in
                                // with cost 3 at 50 percent fills 150 of 300, half of a full run.
                                int span = (cellOffsets[end - 1] + 1) * 100 - cellOffsets[cell] * 100;
                                // Moving out rounds up, so the bar empties only at the end.
                                float bias = shop.status == 1 ? 0.0F : 0.999F;
                                int barSpan = barEnd - barX;
                                barEnd = Game.min((int) (bias + (float) filled * barSpan / span), barSpan) + barX;
                            }
                            while (barX < barEnd) {
                                int barStep = Game.min(barEnd - barX, sizeFrame[4] - barOffset);
                                graphics.drawRegion(this.gameData.gridSprites.images[sizeFrame[1]], barX, barY, barOffset,
                                        sizeFrame[2], barStep, sizeFrame[5]);
                                barX += barStep;
                                barOffset = Game.min(barOffset + barStep, sizeFrame[4] - 1);
                            }
                            graphics.setColor(0, 0, 0);
                            graphics.drawRect(cellX, cellY, spanWidth, 20.0F);
                            cell = end;
                            continue;
                        }
                        cell++;
                    }
                    // In grid states, a cursor blinks through frames 0, 3, 6 and 3, stepping every
                    // 2 frames.
                    if (mode2 == 3 || mode2 == 2 || mode2 == 4) {
                        int rowBase = selectedCell[1] * 10;
                        int target = selectedCell[0] + rowBase;
                        int cursorPhase = frame / 2 % 4;
                        int cursorBase;
                        if (cursorPhase == 0) {
                            cursorBase = 0;
                        } else if (cursorPhase == 1) {
                            cursorBase = 3;
                        } else if (cursorPhase == 2) {
                            cursorBase = 6;
                        } else if (cursorPhase == 3) {
                            cursorBase = 3;
                        } else {
                            cursorBase = 0;
                        }
                        if (target < town.slots.length && town.slots[target] != null) {
                            // go back to the first slot of the selected shop
                            for (; cellOffsets[target] != 0; target--) {}
                            // The cursor spans every run of the selected shop.
                            CityFacility facility = town.slots[target].getBuildingType();
                            int next;
                            for (int start = target; start < facility.cost + target; start = next) {
                                for (next = start + 1; next < town.slots.length && town.slots[next] != null && cellOffsets[next] != 0
                                        && next % 10 != 0; next++) {}
                                int cursorX = start % 10 * 22 + gridLeft - 1;
                                int cursorY = start / 10 * 19 + gridY - 1;
                                int cursorWidth = (next - start - 1) * 22 + 18 + 2;
                                if (cellOffsets[next - 1] < facility.cost - 1) {
                                    cursorWidth--;
                                }
                                if (cellOffsets[start] != 0) {
                                    cursorX++;
                                    cursorWidth--;
                                }
                                if (cellOffsets[start] == 0) {
                                    this.gameData.gridSprites.drawFrame(graphics, cursorX, cursorY, 3, cursorBase + 0);
                                    cursorX += 4;
                                    cursorWidth -= 4;
                                }
                                if (cellOffsets[next - 1] == facility.cost - 1) {
                                    this.gameData.gridSprites.drawFrame(graphics, cursorX + cursorWidth - 4, cursorY, 3, cursorBase + 2);
                                    cursorWidth -= 4;
                                }
                                Game.drawStretched(graphics, this.gameData.gridSprites, cursorX, cursorY, 3, cursorBase + 1, cursorWidth);
                            }
                        } else {
                            // An empty cell gets a single-cell cursor.
                            int cursorX = selectedCell[0] * 22 + gridLeft - 1;
                            int cursorY = selectedCell[1] * 19 + gridY - 1;
                            this.gameData.gridSprites.drawFrame(graphics, cursorX + 0, cursorY, 3, cursorBase + 0);
                            this.gameData.gridSprites.drawFrame(graphics, cursorX + 4, cursorY, 3, cursorBase + 1);
                            this.gameData.gridSprites.drawFrame(graphics, cursorX + 16, cursorY, 3, cursorBase + 2);
                        }
                    }
                    // shift the touch areas by the physical screen height
                    Display defaultDisplay = IApplication.getInstance().getWindowManager().getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    defaultDisplay.getMetrics(metrics);
                    // The touch offset depends on the screen's physical height: 7 - (inches - 3.7)
                    // * 14 / 2.3. Values beyond ±8 clamp to ±7. Example: 3.7 inches gives 7 and
                    // 6.0 inches gives -7.
                    float shift = 7.0F - (float) (metrics.heightPixels / metrics.ydpi - 3.7) * 14.0F / 2.3F;
                    float touchShift = shift <= -8.0F ? -7.0F : shift >= 8.0F ? 7.0F : shift;
                    if (mode2 == 3 || mode2 == 2 || mode2 == 4) {
                        for (int row = 0; row < 4; row++) {
                            for (int column = 0; column < 10; column++) {
                                int regionY = row % 4 * 19 + gridY;
                                // Each cell region sends 0xc0000 | column << 8 | row, the grid
                                // cell setting handled by applySetting().
                                InputHandler.addRegion(graphics, 26, gridLeft + column % 10 * 22 - 2, (int) touchShift + regionY, 22, 33,
                                        column << 8 | row << 0 | 0xc0000);
                            }
                        }
                    }
                    graphics.setColor(255, 255, 255);
                    // Used slots out of total.
                    graphics.drawString(Font.of("10,,+1"), formatLabelPadded("<0>/<1> \u30de\u30b9",
                            this.gameData.town.usedSlots + "\t" + this.gameData.town.slotCount), gridLeft + gridWidth - 2,
                            gridY + 77 - 2 - 12, 4);
                    if (placing) {
                        int hintY = panelBottom - 18;
                        // The hint line tells the player what a tap will do.
                        if (mode2 != 4 && mode2 != 2) {
                            graphics.setColor(60, 100, 200);
                            graphics.drawString(getLabel("\u30bf\u30c3\u30c1\u3067\u304a\u5e97\u3092\u8a98\u81f4"), left + (textRight - left) / 2,
                                    hintY, 2);
                        } else {
                            int target = selectedCell[1] * 10 + selectedCell[0];
                            graphics.setColor(60, 100, 200);
                            if (target < town.slots.length) {
                                if (town.slots[target] != null) {
                                    graphics.drawString(getLabel("\u30bf\u30c3\u30c1\u3067\u8a73\u3057\u3044\u60c5\u5831\u3092\u898b\u308b"),
                                            left + (textRight - left) / 2, hintY, 2);
                                } else {
                                    graphics.drawString(getLabel("\u7a7a\u304d\u5730\u306b\u304a\u5e97\u3092\u8a98\u81f4\u3057\u307e\u3059"),
                                            left + (textRight - left) / 2, hintY, 2);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!placing) {
            // Hints show only when focused, interactive, in mode2 0 and with hints present. They
            // are also withheld when status value 8 is 0 with events pending, or when the choice
            // is not 3.
            boolean showHints = Game.isActive(this) && interactive && mode2 == 0 && hintCount > 0;
            // With record.ints[8] at 0 and events pending, hints stay hidden.
            if (this.gameData.record.ints[8] == 0 && this.gameData.pendingEvents.size() > 0) {
                showHints = false;
            }
            if (getChoice() != 3) {
                showHints = false;
            }
            if (showHints) {
                for (int index = 0; index < hintCount; index++) {
                    int[] hint = hints[index];
                    this.gameData.drawHint(graphics, hint[0], hint[1], hint[2], 0);
                }
            }
            // The map overlay is drawn only when focused, interactive and in mode2 0 or 1.
            if (Game.isActive(this) && interactive && (mode2 == 0 || mode2 == 1)) {
                int mapBottom = spriteLoader.getHeight() - 44;
                graphics.setClip((float) cameraX, (float) hudHeight, (float) screenWidth, (float) (mapBottom - hudHeight));
                this.gameData.drawMapOverlay(graphics, mapBottom);
                graphics.resetClip();
            }
            // The sales-end notice is drawn only in mode2 0, each line on a translucent white box
            // sized to its text.
            if (activeList != null && mode2 == 0) {
                String magazineName = activeList.getLabel();
                int lineY = hudHeight + 2;
                Font textFont = graphics.getFont();
                String endText = formatLabelPadded("<0>\u306e\u8ca9\u58f2\u7d42\u4e86", magazineName);
                int endWidth = textFont.stringWidth(endText);
                graphics.setColor(255, 255, 255);
                graphics.setBlend(1, 155, 100);
                isPortrait();
                graphics.fillRect(2.0F, lineY - 1, endWidth + 4, 14.0F);
                graphics.resetBlend();
                if (!isPortrait()) {
                    TextBox.drawWrapped(graphics, endText, 4.0F, lineY, 238.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 33);
                } else {
                    graphics.setColor(30, 30, 30);
                    graphics.drawString(endText, 4.0F, lineY);
                }
                int salesY = lineY + 15;
                String salesText = formatLabelPadded("\u58f2\u4e0a\u306f     <0>\u90e8\u3067\u3057\u305f",
                        formatWithCommas((long) activeList.printRun));
                int salesWidth = textFont.stringWidth(salesText);
                graphics.setColor(255, 255, 255);
                graphics.setBlend(1, 155, 100);
                graphics.fillRect(2.0F, salesY - 1, salesWidth + 4, 14.0F);
                graphics.resetBlend();
                graphics.setColor(30, 30, 30);
                graphics.drawString(salesText, 4.0F, salesY);
            }
            // With record.ints[8] at 1, the hints are drawn again with blending.
            if (showHints && this.gameData.record.ints[8] == 1) {
                graphics.setBlend(1, 55, 200);
                for (int index = 0; index < hintCount; index++) {
                    int[] hint = hints[index];
                    this.gameData.drawHint(graphics, hint[0], hint[1], hint[2], 0);
                }
                graphics.resetBlend();
            }
            // Mode 5 dims the whole screen, then draws the overlay menu and returns before
            // phase is set to 33.
            if (mode2 == 5) {
                // Dims the screen behind the ceremony.
                graphics.setColor(Graphics.rgb(0, 0, 0));
                graphics.setBlend(1, 128, 127);
                graphics.fillRect(0.0F, 0.0F, spriteLoader.getWidth(), spriteLoader.getHeight());
                graphics.setBlend(0, 255, 0);
            }
            if (mode2 == 5) {
                // The ceremony screen is drawn over the dimmed map.
                drawHeader(graphics);
                return;
            }
        }
        // Marks drawing as complete.
        phase = 33;
    }
}
