package app.screen;

import app.Game;
import app.MathUtils;
import data.Area;
import data.CharacterData;
import app.game.Entity;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.anim.Tween;
import ralrarex.android.math.geom.Trig;
import ralrarex.android.math.Vector3;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextLabel;
import ralrarex.android.ui.UiSystem;
import ralrarex.android.util.ObjectList;
import view.Panel;
import app.viewer.InputHandler;

public final class AwardScreen extends BaseScene implements Runnable {
    private static final int[][] slotRects = {{7, 8}, {7, 3}, {0, 3}, {37, 3}, {37, 3}, {0, 0}, {0, 0}};
    public static int cameraX = 0;
    public static int hudHeight = 24;
    public static int screenWidth = 240;
    /**
     * Evaluated once at class load from hudHeight, so later changes to hudHeight leave it at 172.
     */
    public static int viewHeight = 240 - AwardScreen.hudHeight - 44;
    public static final int GREEN = Graphics.rgb(89, 182, 50);
    public static final int MAGENTA = Graphics.rgb(255, 0, 255);
    public static int[] selectedCell = new int[2];
    private static int[] layerIds = new int[4];
    private static int[] tileCoordsB = new int[4];
    private static int[] tileCoordsC = new int[5];
    private static int[] sortOrder = new int[0];
    private static int[] menuChoiceBuffer = new int[10];
    private static int[][] menuChoiceCache = new int[10][];
    private static int[] emptyRow = new int[0];
    public int cursorX;
    public int cursorY;
    public int budget;
    public int gold;
    public int dropCount;
    public long lastTickTime;
    public int bonusCount;
    public int avgValue;
    public int frame;
    public int alertLevel;
    public boolean isActive;
    public boolean enabled;
    public boolean autoPlay;
    public int mode;
    public boolean isTraining;
    public boolean blinking;
    public String titleText;
    public String subtitleText;
    public boolean healed;
    public int pendingCount;
    public boolean alarmPlayed;
    public InputHandler input;
    private Overlay overlay;
    private int flashTimer;
    private int fadeFrame;
    private int cachedSlot;
    private boolean alertShown;
    // Floating number popup: value, elapsed frames.
    private int[] popup;
    private int scrollWait;
    private int closeDelay;
    private int padStep;
    private int waitTime;
    private int hoveredSlot;
    private int labelTimer;
    public int focusIndex;
    public int countdown;
    public boolean introPlaying;
    public boolean isPaired;
    protected long lastFrameTime;
    protected long elapsedTime;
    public boolean initialized;
    public int difficulty;
    private int highlightTimer;
    private int animState;
    private Vector actionQueue;
    private int spawnStage;
    private boolean rankConfirmed;
    private int[][] slotStats;
    private Vector effects;
    private Vector gridCells;
    private int[][] rosterTable;
    private int cursorRow;
    private int cursorCol;
    private int messageId;
    private TextLabel messageLabel;
    private int messageTick;
    private int messageDuration;
    private String messageText;
    private int hoverIndex;
    private Vector pendingActions;
    private Thread loaderThread;
    private Vector candidateList;
    private Panel activePanel;
    private int actionTimer;
    private int waitCount;
    private int animStep;
    public int row;
    public int col;
    public int attackPower;
    public int round;
    public int levelReq;
    public int equipIndex;
    public int superMode;
    public int crowd;
    public int labelCount;
    public int cursorFrame;
    public int lastScrollPos;
    public int retrieveType;
    public int deleteDay;
    public int[] resultValues = new int[4];
    public int[] bottomRows = new int[4];
    public int windowCount = 0;
    public int shuffleCount = 0;
    public int[] iconIds = new int[10];
    public int[] iconHide = new int[10];
    // Value labels collected while drawing the field: x, y, value.
    public int[][] labels = new int[0][];
    public int[] cursorRange = new int[2];
    private int[] slotCounts = new int[5];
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
    private int[] pendingCost;
    private int[][] slotBounds;
    private int[] difficulties;
    private int[] cachedDeplist;
    protected Vector3 origin;
    protected Vector3 target;
    protected ObjectList objectList;
    private int[] prevAligns;

    public AwardScreen() {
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
        effectTable = new int[][]{{0, 0, 30, 60, 160}, {4, 0, 30, 60, 160}, {5, 0, 30, 60, 128}, {6, 0, 0, 0, 0},
                {19, 0, 0, 0, 0}, {20, 60, 30, 0, 128}, {21, 0, 30, 60, 160}, {24, 0, 30, 60, 160}};
        pendingCost = new int[2];
        int[] dimensions = {2, 4};
        slotBounds = (int[][]) Array.newInstance(int.class, dimensions);
        difficulties = new int[3];
        cachedDeplist = new int[3];
        origin = new Vector3();
        target = new Vector3();
        objectList = new ObjectList();
        prevAligns = new int[2];
        game = Game.getInstance();
        uiSystem = UiSystem.getInstance();
        director = Director.getInstance();
    }

    // Sets bit (index + 1) for every rectangle (x, y, w, h) that overlaps the area.
    private static int overlapMask(int[][] rects, int[] area) {
        int mask;
        if (rects != null) {
            mask = 0;
            for (int index = 0; index < rects.length; index++) {
                // Each rectangle must hold at least four entries and the area four: x, y, width,
                // height.
                if (rects[index][0] <= area[0] + area[2] && rects[index][1] <= area[1] + area[3]
                        && rects[index][0] + rects[index][2] >= area[0]
                        && rects[index][1] + rects[index][3] >= area[1]) {
                    // The shift runs before the OR, so rectangle 0 sets bit 1 and bit 0 is never
                    // set; a mask of 0 means no overlap or a null list. Edges that only touch
                    // still count as overlapping.
                    mask |= 1 << index + 1;
                }
            }
        } else {
            mask = 0;
        }
        return mask;
    }

    private void showMessage(int messageId, String messageText, int messageDuration) {
        this.messageId = messageId;
        this.messageText = messageText;
        messageTick = 0;
        this.messageDuration = messageDuration;
        if (messageText != null) {
            messageLabel.setText(messageText);
        }
    }

    private void drawField(Graphics g, int top) {
        g.setClip(1.0F, top, 238.0F, 42.0F);
        Area area = this.game.areas[this.game.areaIndex];
        labelCount = 0;
        // Keeps the camera 59 pixels behind the scroll position, limited to between -120 and 128
        // pixels past the end of a 238-pixel view into the area.
        int scroll = Game.clamp(this.game.scrollX - 59, -120, area.width(this.game.areaLevel) - 238 + 110);
        int backWidth = this.game.fieldSheet.animations[0].frameInfo(area.backLayerFrame, 0)[4];
        // Adding ten tile widths keeps the dividend positive while scroll is negative down to
        // -120, because Java's % keeps the sign of the dividend. With width 100 and scroll -30:
        // (1000 - 30) % 100 = 70.
        int backOffset = (backWidth * 10 + scroll) % backWidth;
        // Drawing one extra tile past 238 covers the gap left when the layer is shifted left by
        // the offset.
        for (int tileX = 0; tileX < backWidth + 238; tileX += backWidth) {
            this.game.fieldSheet.drawFrame(g, tileX + 1 - backOffset, top, 0, area.backLayerFrame);
        }
        int frontWidth = this.game.fieldSheet.animations[1].frameInfo(area.frontLayerFrame, 0)[4];
        // The same wraparound as the back layer; this layer is drawn 42 pixels lower, below the
        // clip band.
        int frontOffset = (frontWidth * 10 + scroll) % frontWidth;
        for (int tileX = 0; tileX < frontWidth + 238; tileX += frontWidth) {
            this.game.fieldSheet.drawFrame(g, tileX + 1 - frontOffset, top + 42, 1, area.frontLayerFrame);
        }
        this.game.clearSprites();
        for (int index = 0; index < this.game.fieldObjects.size(); index++) {
            int[] object = (int[]) this.game.fieldObjects.elementAt(index);
            int type = object[0];
            int x = object[2] - scroll;
            int baseY = top + 42 + object[3];
            // Depth grows with the foot line, so lower objects draw over higher ones; subtracting
            // the index breaks ties, so among objects on one line the earlier list entry sorts
            // above.
            int depth = baseY * 100 - index;
            int y = baseY - object[4];
            if (type == 0) {
                Entity entity = this.game.entities[object[1]];
                if (entity.kind == 1 && entity.state != 2) {
                    int active = 1;
                    if (!this.game.hasFlag(4) && entity.isInactive()) {
                        active = 0;
                    }
                    if (active != 0) {
                        this.game.addSprite(3, 11, -1, depth, 12, 0, x,
                                y - 10 + MathUtils.round(Trig.sin(object[5] * 20) * 1.0F));
                        Game game = this.game;
                        // Drawn 10000 depth units below the marker, which is a full 100 rows, so
                        // the base always sorts under it.
                        depth -= 10000;
                        game.addSprite(3, 11, -1, depth, 19, 0, x, y);
                    } else {
                        this.game.addSprite(3, 11, -1, depth, 12, 2, x, y);
                        Game game = this.game;
                        depth -= 10000;
                        game.addSprite(3, 11, -1, depth, 19, 1, x, y);
                    }
                } else if (entity.kind == 2) {
                    int spriteId = entity.spriteId;
                    // Maps remaining life onto the animation: when object[8] is 40, frameCount is
                    // 4 and object[7] is 30, (40-30)*4/40 = 1. The min keeps the last frame when
                    // object[7] reaches 0; object[8] must be nonzero.
                    int frameIndex = Game.min((object[8] - object[7]) * this.game.fieldSheet.animations[spriteId].frameCount() / object[8],
                            this.game.fieldSheet.animations[spriteId].frameCount() - 1);
                    if (object[6] == 1) {
                        // Below 30 percent of object[8], the sprite switches to the other draw
                        // mode, 12 instead of 13.
                        if (object[9] * 100 / object[8] < 30) {
                            this.game.addSprite(3, 12, object[5], depth, spriteId, frameIndex, x, y);
                        } else {
                            this.game.addSprite(3, 13, object[5], depth, spriteId, frameIndex, x, y);
                        }
                    } else if (object[6] == 2) {
                        int jumpX = x + object[5] * 8;
                        // A parabola in the timer: the sprite rises 10 pixels per step and falls
                        // back by the square, peaking at step 5 and returning to its start height
                        // at step 10.
                        int jumpY = y - object[5] * 10 + object[5] * object[5];
                        this.game.addSprite(3, 11, -1, depth, spriteId, frameIndex, jumpX, jumpY);
                    } else {
                        this.game.addSprite(3, 11, -1, depth, spriteId, frameIndex, x, y);
                    }
                } else if (entity.characterId != -1) {
                    CharacterData character = this.game.characters[entity.characterId];
                    if (character.altSpriteId != -1) {
                        int spriteId = entity.spriteId == -1 ? 0 : entity.spriteId;
                        // Alternates between two frames every 11 ticks.
                        int frameIndex = object[5] / 11 % 2;
                        this.game.addSprite(3, 15, character.altSpriteId, depth, spriteId, frameIndex, x, y);
                    } else {
                        int spriteId = object[6] == 0 ? 4 : 8;
                        if (entity.spriteId != -1) {
                            spriteId = entity.spriteId;
                        }
                        int frameIndex = this.game.frameAt(spriteId, object[5]);
                        this.game.addSprite(3, 2, entity.characterId, depth, spriteId, frameIndex, x, y);
                    }
                } else {
                    int spriteId = entity.spriteId;
                    int frameIndex = object[5] % this.game.fieldSheet.animations[spriteId].frameCount();
                    this.game.addSprite(3, 11, -1, depth, spriteId, frameIndex, x, y);
                }
            } else if (type == 1) {
                int spriteId = object[1];
                int frameIndex = object[5];
                this.game.addSprite(3, 11, -1, depth, spriteId, frameIndex, x, y);
            } else if (type == 2) {
                int spriteId = object[1];
                int frameIndex = object[5] % this.game.fieldSheet.animations[spriteId].frameCount();
                this.game.addSprite(3, 11, -1, depth, spriteId, frameIndex, x, y);
            } else if (type == 4) {
                int spriteId = object[1];
                int frameIndex = object[5] % this.game.fieldSheet.animations[spriteId].frameCount();
                Game game = this.game;
                // Adding 100 equals one row of depth, so this object sorts as if it stood a pixel
                // lower.
                depth += 100;
                game.addSprite(3, 11, -1, depth, spriteId, frameIndex, x, y);
            } else if (type != 5 && type != 6 && type != 7) {
                if (type == 8) {
                    this.game.addSprite(3, 16, index, depth, 0, object[5], x, y);
                } else if (type == 3) {
                    int variant = object[6];
                    int frameIndex = 0;
                    int spriteId;
                    if (variant == 3) {
                        if (object[5] < 12) {
                            this.game.addActorSprite(3, -1, depth - 10000, 23, 0, x, y, 0);
                            // For the first 12 ticks the sprite falls in from 40 pixels above
                            // while the shadow stays at ground level, 10000 depth units below.
                            y -= Tween.interpolate(40, 0, 12, object[5], -80);
                            frameIndex = 2;
                            spriteId = 30;
                        } else if (object[5] < 14) {
                            frameIndex = 1;
                            spriteId = 30;
                        } else {
                            frameIndex = this.game.frameAt(24, object[5] - 14);
                            spriteId = 24;
                        }
                    } else if (variant == 0) {
                        frameIndex = this.game.frameAt(3, object[5]);
                        spriteId = 3;
                    } else if (variant == 1) {
                        frameIndex = this.game.frameAt(7, object[5]);
                        spriteId = 7;
                    } else if (variant == 2) {
                        frameIndex = this.game.frameAt(25, object[5]);
                        spriteId = 25;
                    } else if (variant == 4) {
                        frameIndex = object[5] / 11 % 2 + 1;
                        spriteId = 15;
                    } else if (variant == 5) {
                        if (object[5] < 7) {
                            frameIndex = object[5] / 4 % this.game.effectSheet.animations[7].frameCount();
                            spriteId = 7;
                        } else if (object[5] < 15) {
                            frameIndex = 0;
                            spriteId = 7;
                        } else if (object[5] < 19) {
                            frameIndex = object[5] / 3 % this.game.effectSheet.animations[7].frameCount();
                            spriteId = 7;
                        } else {
                            frameIndex = object[5] / 2 % this.game.effectSheet.animations[7].frameCount();
                            spriteId = 7;
                        }
                    } else if (variant == 6) {
                        if (object[5] < 5) {
                            frameIndex = object[5] / 4 % this.game.effectSheet.animations[7].frameCount();
                            spriteId = 7;
                        } else if (object[5] < 10) {
                            frameIndex = 0;
                            spriteId = 3;
                        } else if (object[5] < 46) {
                            frameIndex = this.game.frameAt(25, object[5] - 10);
                            spriteId = 25;
                        } else {
                            frameIndex = this.game.frameAt(3, object[5] - 46);
                            spriteId = 3;
                        }
                    } else if (variant == 7) {
                        frameIndex = 0;
                        depth++;
                        x -= object[5] * 5;
                        // The same parabola as the jump, stepping 5 pixels left and up per tick;
                        // depth goes up by one to sit just over its neighbours on the line.
                        y = y - object[5] * 5 + object[5] * object[5];
                        spriteId = 32;
                    } else {
                        spriteId = 3;
                    }
                    if (object[13] > 0) {
                        int labelY = y - 31;
                        int labelValue = object[12];
                        // The label list grows by one only when full and is reused between frames;
                        // labelCount is reset at the top of each draw, so stale entries past it
                        // must be ignored.
                        if (labelCount >= labels.length) {
                            int[][] grown = new int[labelCount + 1][];
                            System.arraycopy(labels, 0, grown, 0, labels.length);
                            grown[grown.length - 1] = new int[3];
                            labels = grown;
                        }
                        int[] label = labels[labelCount];
                        label[0] = x;
                        label[1] = labelY;
                        label[2] = labelValue;
                        labelCount++;
                    }
                    this.game.addActorSprite(2, object[1], depth, spriteId, frameIndex, x, y, 0);
                }
            } else {
                this.game.addSprite(3, 14, index, depth, 0, object[5], x, y);
            }
        }
        // All sprites are collected first, then sorted by depth before any are drawn.
        this.game.sortSprites();
        this.game.drawSprites(g);
        if (this.game.phase == 4 && this.game.currentEvent.kind == 2 || this.game.phase == 6) {
            int[] eventData = this.game.eventData;
            int eventX = eventData[2] - scroll;
            int eventY = top + 42 + eventData[3];
            int amount = eventData[7];
            if (this.game.phase == 4) {
                // In phase 4 the number counts up to its final value; in phase 6 it shows the
                // final value at once.
                amount = Tween.interpolate(0, eventData[7], 10, this.game.phaseTick, 80);
            }
            if (popup == null) {
                this.game.drawNumber(g, 32, (long) amount, eventX + 12, eventY - 9);
            } else {
                // The main number shakes while the popup runs, and the popup value drifts right
                // and bobs above it.
                this.game.drawNumber(g, 32, (long) amount, MathUtils.oscillate(0, 2, 3, popup[1]) + (eventX + 12), eventY - 9);
                int offsetX = Tween.interpolate(0, 30, 20, popup[1] + 1, 80);
                int offsetY = -MathUtils.oscillate(0, 8, 10, popup[1] + 1);
                this.game.drawNumber(g, 36, (long) popup[0], eventX + 22 + offsetX, offsetY + (eventY - 8));
                popup[1]++;
                // The popup is dropped after 40 frames; it advances only while the number is being
                // drawn, so it freezes outside phases 4 and 6.
                if (popup[1] >= 40) {
                    popup = null;
                }
            }
        }
        int gaugeY = top + 7;
        int gaugeWidth = this.game.fieldSheet.animations[2].frameInfo(0, 0)[4];
        this.game.fieldSheet.draw(g, 149.0F, gaugeY, 2);
        // Moves the marker along the gauge in proportion to scrollX over the area width, from x
        // 156 to 8 pixels before the gauge's right end.
        this.game.fieldSheet.draw(g, Tween.interpolate(156, gaugeWidth + 149 - 8, area.width(this.game.areaLevel), this.game.scrollX, 0),
                gaugeY + 5, 3);
        if (this.game.phase == 2 && this.game.phaseTick > 20) {
            int tick = this.game.phaseTick - 20;
            // The area title card starts 20 ticks into phase 2: the dark band fades up to half
            // over 5 ticks and fades back out from tick 60.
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
                // The text starts 10 ticks after the band and fades out from tick 50, so it is
                // gone before the band fades.
                if (10 <= tick) {
                    int textAlpha = Tween.interpolate(0, 255, 5, tick - 10, 0);
                    if (tick >= 50) {
                        textAlpha = Tween.interpolate(255, 0, 5, tick - 50, 0);
                    }
                    // The title is drawn only at full opacity and vanishes the moment the fade
                    // begins; only the badge is blended.
                    if (textAlpha >= 255) {
                        if (this.game.config.flags[8] == 1) {
                            g.setColor(255, 255, 255);
                            g.drawString("\u300e" + area.title(this.game.areaLevel) + "\u300f", 120.0F, top + 4, Graphics.rgb(60, 100, 200), 2);
                        } else {
                            g.setColor(255, 255, 255);
                            g.drawString("\u300e" + area.title(this.game.areaLevel) + "\u300f", 120.0F, top + 4, 2);
                        }
                    }
                    if (textAlpha != 255) {
                        g.setBlend(1, textAlpha, 255 - textAlpha);
                    }
                    Game game = this.game;
                    int badgeId = area.badgeId;
                    // The badge animation uses the text's own timeline, which starts at zero.
                    tick -= 10;
                    game.drawBadge(g, 84, top + 20, 15, badgeId, tick);
                    if (textAlpha != 255) {
                        g.resetBlend();
                    }
                }
            }
        }
        if (this.game.phase == 7 && 5 < this.game.phaseTick) {
            // In phase 7, after 5 ticks, the band darkens to 160 of 255 and stays there.
            int alpha = Tween.interpolate(0, 160, 20, this.game.phaseTick - 5, 0);
            g.setBlend(1, alpha, 255 - alpha);
            g.setColor(0, 0, 0);
            g.fillRect(1.0F, top, 238.0F, 42.0F);
            g.resetBlend();
        }
        g.clearClip();
    }

    // Tiles the window background, then draws its corners and border lines.
    private void drawWindow(Graphics g, int x, int y, int width, int height) {
        int[] tile = game.windowSheet.animations[30].frameInfo(0, 0);
        int innerX = x + 2;
        int innerY = y + 2;
        // The inner area keeps the right edge and is trimmed to stop at screen x 240.
        int innerWidth = width - 2;
        int innerHeight = height - 4;
        if (innerX + innerWidth > 240) {
            innerWidth = 240 - innerX;
        }
        int tileWidth;
        for (int offsetX = 0; offsetX < innerWidth; offsetX += tileWidth) {
            // The last column and row use partial tiles so the fill never spills past the inner
            // area.
            tileWidth = Game.min(innerWidth - offsetX, tile[4]);
            int tileHeight;
            for (int offsetY = 0; offsetY < innerHeight; offsetY += tileHeight) {
                tileHeight = Game.min(innerHeight - offsetY, tile[5]);
                g.drawImage(game.windowSheet.images[tile[1]], innerX + offsetX, innerY + offsetY, tile[2], tile[3], tileWidth, tileHeight);
            }
        }
        game.windowSheet.drawFrame(g, x, y, 29, 0);
        game.windowSheet.drawFrame(g, x, y + height - 3, 29, 1);
        g.setColor(230, 255, 230);
        g.fillRect(x + 3, y, width - 3, 1.0F);
        g.fillRect(x + 3, y + height - 1, width - 3, 1.0F);
        // The left border lines are skipped when they would fall off the 240-pixel screen.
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

    private void drawPanelContents(Graphics g, int top, Panel panel) {
        int[] background = game.windowSheet.animations[45].frameInfo(0, 0);
        int width = background[4];
        int height = background[5];
        game.windowSheet.drawFrame(g, 0.0F, top, 45, 0);
        // The shared order buffer only grows, never shrinks, so its length can exceed the part
        // count; only the first parts.size() entries are valid.
        if (AwardScreen.sortOrder.length < panel.parts.size()) {
            AwardScreen.sortOrder = new int[panel.parts.size()];
        }
        int[] sortOrder = AwardScreen.sortOrder;
        for (int index = 0; index < panel.parts.size(); index++) {
            sortOrder[index] = index;
        }
        // Orders the parts by their y position.
        for (int pass = 0; pass < panel.parts.size() - 1; pass++) {
            for (int index = panel.parts.size() - 1; index > pass; index--) {
                int[] upper = (int[]) panel.parts.elementAt(sortOrder[index - 1]);
                int[] lower = (int[]) panel.parts.elementAt(sortOrder[index]);
                if (upper[3] > lower[3]) {
                    MathUtils.swap(sortOrder, index - 1, index);
                }
            }
        }
        // Type 1 parts are drawn between the two background frames, so frame 1 covers them.
        for (int index = 0; index < panel.parts.size(); index++) {
            int[] part = (int[]) panel.parts.elementAt(sortOrder[index]);
            if (part[0] == 1) {
                game.windowSheet.drawFrame(g, part[2] + 0, part[3] + top, 46, part[5]);
            }
        }
        game.windowSheet.drawFrame(g, 0.0F, top, 45, 1);
        g.setClip(0.0F, top, width, height);
        int baseY = top + height - 2;
        for (int index = 0; index < panel.parts.size(); index++) {
            int[] part = (int[]) panel.parts.elementAt(sortOrder[index]);
            if (part[0] == 0) {
                game.drawCharacter(g, part[2] + 0, part[3] + baseY, part[4], part[5], part[1]);
            } else if (part[0] == 2 && panel.frameInfo(0, 0)[4] != 26) {
                game.drawCharacter(g, part[2] + 0, part[3] + baseY, part[4], part[5], part[1]);
            }
        }
        g.clearClip();
    }
}
