package app.screen;

import app.game.Badge;
import app.game.CityFacility;
import app.game.CityZone;
import game.Message;

import map.Magazine;
import map.Shop;
import map.Soldier;
import map.Town;

import app.Game;
import app.MathUtils;
import app.viewer.InputHandler;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Vector;

import ralrarex.android.anim.Easing;
import ralrarex.android.gesture.RegionStyle;
import ralrarex.android.math.trig.Trig;
import ralrarex.android.ui.DrawBatch;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.FontStyle;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.TextRenderer;
import ralrarex.android.util.BitUtil;
import ralrarex.android.widget.Panel;

public final class AwardScreen extends BaseScene implements Runnable {
    private static final int[][] slotRects = {{7, 8}, {7, 3}, {0, 3}, {37, 3}, {37, 3}, {0, 0}, {0, 0}};
    public static int viewX = 0;
    public static int viewY = 24;
    public static int viewWidth = 240;
    public static int viewHeight = 240 - AwardScreen.viewY - 44;
    public static final int colorMagenta = Graphics.rgb(255, 0, 255);
    public static int[] selectedCell = new int[2];
    public int level;
    public boolean closing;
    public String titleText;
    // marks how far the last frame got while drawing
    private int drawStep;
    private int subState;
    public int menuIndex;
    public int tickerBounce;
    public boolean noShopsYet;
    public int mode;
    private int waitCount;
    private boolean needsRedraw;
    private Vector pendingList;
    private Magazine finishedMagazine;
    private int moneyBounce;
    public int frame;
    public int touchX;
    public int touchY;
    public int startX;
    public int startY;
    // slide-in step of the side panel, 0 to 3
    public int panelStep;
    public int selection;
    public int hintCount;
    public int clockValue;
    public int tab;
    public int scrollX;
    public int scrollY;
    public int[] menuRect = new int[4];
    public int[] viewRect = new int[4];
    public int historyMin = 0;
    public int historyRange = 0;
    public int[] zoneIndices = new int[10];
    public int[] shopIndices = new int[10];
    public int[][] hints = new int[0][];
    public int[] touchPoint = new int[2];
    final int screenId;

    private void render2(Graphics graphics) {
        drawStep = 1;
        int[] statusValues = this.gameData.status.values;
        Town town = this.gameData.town;
        drawStep = 2;
        boolean recreated = false;
        // The map buffers are 100/60 of the screen size plus one pixel, so a 240-pixel-wide screen
        // gives 240*100/60+1 = 401.
        int mapWidth = spriteLoader.getWidth() * 100 / 60 + 1;
        int mapHeight = spriteLoader.getHeight() * 100 / 60 + 1;
        // Both buffers are rebuilt when the screen size changes or the bitmap config is not
        // RGB_565. The old ones are disposed first, so each buffer pair is only ever owned once.
        if (Game.mapImage == null || Game.mapImage.getWidth() != mapWidth || Game.mapImage.getHeight() != mapHeight
                || ((Bitmap) Game.mapImage.getBitmap()).getConfig() != Bitmap.Config.RGB_565) {
            if (Game.mapImage != null) {
                Game.mapGraphics.dispose();
                Game.mapImage.dispose();
                Game.spareGraphics.dispose();
                Game.spareImage.dispose();
            }
            // The new buffers are cleared to black, so a recreated buffer never shows
            // uninitialised pixels.
            Game.mapImage = Image.create(mapWidth, mapHeight);
            Game.mapGraphics = Game.mapImage.getGraphics();
            Game.mapGraphics.setColor(0, 0, 0);
            Game.mapGraphics.fillRect(0.0F, 0.0F, mapWidth, mapHeight);
            Game.spareImage = Image.create(mapWidth, mapHeight);
            Game.spareGraphics = Game.spareImage.getGraphics();
            Game.spareGraphics.setColor(0, 0, 0);
            Game.spareGraphics.fillRect(0.0F, 0.0F, mapWidth, mapHeight);
            // A recreated buffer forces the map to be fully redrawn below, whatever the mode.
            recreated = true;
        }
        // The clock is resynced from status value 26 (scaled by 100) when the screen is not
        // interactive or a panel mode is active. Otherwise it keeps running on its own.
        if (!isInteractive() || mode != 0) {
            clockValue = this.gameData.status.values[26] * 100;
        }
        // When the screen is not interactive, the panel jumps straight to its end position for the
        // mode: 0 (hidden) for modes 0 and 5, and 3 (fully in) for modes 1 to 4.
        if (!isInteractive()) {
            if (mode == 0) {
                panelStep = 0;
            } else if (mode == 1) {
                panelStep = 3;
            } else if (mode == 3) {
                panelStep = 3;
            } else if (mode == 5) {
                panelStep = 0;
            } else if (mode == 2) {
                panelStep = 3;
            } else if (mode == 4) {
                panelStep = 3;
            }
        }
        boolean placing = mode == 3 || mode == 4;
        boolean interactive = isInteractive();
        int offsetX = viewX - scrollX;
        int offsetY = viewY - scrollY;
        drawStep = 3;
        // Unit positions are recomputed every frame, before the map draws them. A unit is flagged
        // visible only if it is inside the view.
        try {
            for (int index = 0; index < this.gameData.soldiers.size(); index++) {
                Soldier soldier = (Soldier) this.gameData.soldiers.elementAt(index);
                soldier.visible = false;
                soldier.screenX = soldier.posX;
                soldier.screenY = soldier.posY - soldier.getHeight() - Soldier.getBaseOffset();
                if (soldier.isInView()) {
                    soldier.visible = true;
                    soldier.setTargetTile(offsetX, offsetY);
                }
            }
        } catch (Exception ignored) {
            // errors while updating the units are ignored
        }
        drawStep = 5;
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        int screenWidth = spriteLoader.getWidth();
        int screenHeight = spriteLoader.getHeight();
        drawStep = 6;
        // The offscreen map is only redrawn in modes 0 and 1, or after the buffers were recreated.
        // In the other modes the last drawn map is reused as a still backdrop under the panel.
        if (recreated || mode == 0 || mode == 1) {
            Graphics offscreen = graphics;
            try {
                // From here on all map drawing goes to the acquired offscreen graphics. The
                // finally block releases it and copies the buffer to the screen even if drawing
                // throws.
                offscreen = uiManager.acquire(Game.mapGraphics);
                this.gameData.prepareMap();
                int[][] layers = drawMenuLayers();
                viewRect[0] = viewX;
                viewRect[1] = viewY;
                viewRect[2] = viewWidth;
                viewRect[3] = viewHeight;
                drawSprites(viewRect, layers);
                for (int layer = 0; layer < 4; layer++) {
                    // Every one of the four layers scrolls by the same vertical offset, scaled by
                    // 100.
                    this.gameData.setLayerScroll(layer, offsetY * 100);
                }
                drawSelectionHud();
                offscreen.drawRegion(this.gameData.backgroundImage, 0.0F, 0.0F, 0, 0, viewWidth, spriteLoader.getHeight() - 44);
                // The sprite frame steps through 6 phases driven by status value 3: value/14400
                // mod 6, then *3+3, so the frame is one of 3, 6, ..., 18.
                this.gameData.uiSprites.draw(offscreen, 130.0F, this.gameData.status.values[3] / 14400 % 6 * 3 + 3, 11);
                offscreen.setClip((float) viewX, (float) viewY, (float) viewWidth, (float) (spriteLoader.getHeight() - viewY - 44));
                int clipX = viewX;
                int clipY = viewY;
                int clipWidth = viewWidth;
                spriteLoader.getHeight();
                int clipTop = viewY;
                DrawBatch.begin();
                InputHandler.clearRegions(7, 22);
                // The translate centres the 240-pixel layout vertically on taller screens. It must
                // be restored to the saved translate before DrawBatch.end, as done below.
                offscreen.setTranslate(0, (spriteLoader.getHeight() - 240) / 2);
                if (layers != null) {
                    Graphics layerGraphics = this.gameData.layerGraphics;
                    for (int layer = 0; layer < layers.length; layer++) {
                        layerGraphics.setClip((float) layers[layer][0], (float) layers[layer][1], (float) layers[layer][2], (float) layers[layer][3]);
                        // Layer 0 is drawn last, onto the offscreen graphics, after the extra
                        // layers have been drawn into their own clip rectangles.
                        this.gameData.drawLayer(layerGraphics, layer + 1, BitUtil.andNot(-1, 1));
                        layerGraphics.clearClip();
                    }
                }
                this.gameData.drawLayer(offscreen, 0, BitUtil.andNot(-1, 1));
                this.gameData.finishLayers();
                drawStep = 20;
                if (interactive) {
                    // In interactive mode, the parts of layer 0 matching mask 1 are drawn after
                    // the rest, so they sit above the other tiles.
                    this.gameData.drawLayer(offscreen, 0, 1);
                }
                drawStep = 26;
                if (interactive) {
                    this.gameData.drawUnits(offscreen, -offsetX, -offsetY);
                }
                drawStep = 31;
                offscreen.setTranslate(translateX, translateY);
                DrawBatch.end();
                offscreen.clearClip();
                int moneyX;
                // The money display moves 4 pixels left when flag 4 is set.
                if (this.gameData.isFlagSet(4)) {
                    moneyX = 181;
                } else {
                    moneyX = 185;
                }
                this.gameData.iconSprites.drawFrame(offscreen, moneyX, viewY + 2, 80, 0);
                this.gameData.iconSprites.draw(offscreen, moneyX + 5, viewY + 2 + 4, 79);
                int numberX = moneyX + 50;
                int numberY = viewY + 2 + 6;
                // the money counter bounces while moneyBounce runs down
                int bounceY = moneyBounce > 0
                        ? numberY - MathUtils.round(Trig.sin(moneyBounce * 60)
                        * Easing.ease(2.0F, 0.0F, 10.0F, moneyBounce, 0.0F)) : numberY;
                this.gameData.drawNumber(offscreen, 32, (long) this.gameData.status.values[15], numberX, bounceY, 0, 4);
                // Ticker states 0 and 1 draw no ticker and reset the bounce. States 4, 5 and 6
                // keep the bounce counter growing, and any other state resets it.
                if (this.gameData.tickerState != 0 && this.gameData.tickerState != 1) {
                    int tickerState = this.gameData.tickerState;
                    if (tickerState != 4 && tickerState != 6 && tickerState != 5) {
                        tickerBounce = 0;
                    } else {
                        tickerBounce++;
                    }
                    if (getChoice() != 3) {
                        Message message = this.gameData.messages[this.gameData.messageIndex];
                        int tickerY = viewY + 33;
                        int tickerWidth = this.gameData.uiSprites.sprites[64].getFrameData(0, 0)[4];
                        int tickerX = 240 - tickerWidth;
                        this.gameData.isFlagSet(4);
                        this.gameData.uiSprites.draw(offscreen, tickerX, tickerY, 64);
                        int textX = Easing.marquee(tickerX + 7, tickerWidth + tickerX - 8,
                                message.getText(this.gameData.messageFlag), this.gameData.tickerScroll, 0);
                        int textY = tickerY + 5;
                        // The text bounces during the first 8 frames of each 12-frame cycle and
                        // rests for the other 4.
                        if (tickerBounce > 0 && tickerBounce % 12 < 8) {
                            textY -= MathUtils.bounce(0, 4, 8, tickerBounce % 12);
                        }
                        // States 4 and 6 show an icon in place of the ticker text.
                        if (this.gameData.tickerState != 4 && this.gameData.tickerState != 6) {
                            this.gameData.tickerText.draw(offscreen, textX, textY, 3);
                        } else {
                            this.gameData.iconSprites.drawFrameAligned(offscreen, textX + 1, textY + 2, 97, 0, 66);
                        }
                    }
                } else {
                    tickerBounce = 0;
                }
            } finally {
                uiManager.release(offscreen);
                graphics.drawScaledImage(Game.mapImage, 0.0F, 0.0F, screenWidth, screenHeight, 0, 0, screenWidth, screenHeight);
            }
        } else {
            graphics.drawScaledImage(Game.mapImage, 0.0F, 0.0F, screenWidth, screenHeight, 0, 0, screenWidth, screenHeight);
        }
        // The top money line turns red once money goes negative.
        if (this.gameData.status.money[0] >= 0L) {
            graphics.setColor(Graphics.rgb(0, 0, 0));
        } else {
            graphics.setColor(Graphics.rgb(255, 0, 0));
        }
        graphics.drawString(formatMoney(this.gameData.status.money[0], "\u4e07\u5186"), 231.0F, 6.0F, 4);
        drawHeader(graphics);
        boolean dialogOpen = false;
        // A dialog panel (type 4) that is open counts like the budget modes and brings up the
        // budget strip.
        if (!isInteractive()) {
            int panelCount = panelManager.getCount();
            for (int index = 0; index < panelCount; index++) {
                Panel panel = panelManager.get(index);
                if (panel.getType() == 4 && ((Dialog) panel).isOpen()) {
                    dialogOpen = true;
                    break;
                }
            }
        }
        // The budget strip covers the money line drawn just above and draws over the same
        // position.
        if (mode == 2 || placing || dialogOpen) {
            this.gameData.uiSprites.draw(graphics, 0.0F, 0.0F, 57);
            if (this.gameData.town.budget >= 0L) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(255, 0, 0);
            }
            if (!isSimpleText()) {
                graphics.drawString(formatMoney(this.gameData.town.budget, "\u4e07\u5186"), 231.0F, 6.0F, 4);
            } else {
                graphics.drawString(formatMoneyShort(this.gameData.town.budget, "\u4e07\u5186"), 231.0F, 6.0F, 4);
            }
        }
        if (this.gameData.isFlagSet(4)) {
            int panelLeft = 50;
            int panelRight = spriteLoader.getWidth() - 1;
            // The panel top moves down with the extra screen height beyond 240. It starts 22
            // pixels higher and spans the full width in the placing modes.
            int panelTop = viewY + (spriteLoader.getHeight() - 240);
            int panelBottom = spriteLoader.getHeight() - 44 - 1;
            if (mode == 3 || mode == 4) {
                panelLeft = 0;
                panelRight = spriteLoader.getWidth() - 240 + 240;
                panelTop -= 22;
            }
            int panelWidth = panelRight - panelLeft;
            // The slide eases from panelWidth-5 at step 0 to 0 at step 3, so the panel is fully in
            // place once panelStep reaches 3.
            int slide = Easing.ease(panelWidth - 5, 0, 3, panelStep, 80);
            int right = panelRight + slide;
            int left = panelLeft + slide;
            drawPanelFrame(graphics, left, panelTop, right - left + 1, panelBottom - panelTop + 1);
            if (mode == 0 || mode == 2) {
                if (!isInteractive()) {
                    // In modes 0 and 2 a non-interactive screen stops here, after the frame and
                    // before any regions, the panel contents, the hints or the mode 5 overlay.
                    return;
                }
                // The arrow nudges 1 pixel every 10 frames: left in modes 0 and 2, right in mode
                // 1.
                InputHandler.addRegion(graphics, 23, left + 0 - frame / 10 % 2, (panelBottom - panelTop) / 2 + panelTop + 2,
                        this.gameData.iconSprites.sprites[0], 3, 16, RegionStyle.create().margins(15, 30, 25, 25));
            }
            if (mode == 1) {
                InputHandler.addRegion(graphics, 23, left + 0 + frame / 10 % 2, (panelBottom - panelTop) / 2 + panelTop + 2,
                        this.gameData.iconSprites.sprites[0], 1, 18, RegionStyle.create().margins(15, 30, 25, 25));
            }
            if (mode == 0) {
                InputHandler.addRegion(graphics, 4, left - 20, panelTop, right - left + 11, panelBottom - panelTop + 1, 18,
                        RegionStyle.ofFlags(32));
            }
            if (panelStep > 0) {
                int innerX = left + 3;
                int innerY = panelTop + 3;
                panelWidth -= 4;
                int[] titleFrame = this.gameData.uiSprites.sprites[31].getFrameData(0, 0);
                int titleStep;
                // The title strip is tiled in pieces no wider than one sprite frame, so any panel
                // width is covered without stretching.
                for (int dx = 0; dx < panelWidth; dx += titleStep) {
                    titleStep = Game.min(panelWidth - dx, titleFrame[4]);
                    graphics.drawRegion(this.gameData.uiSprites.images[titleFrame[1]], innerX + dx, innerY, titleFrame[2],
                            titleFrame[3], titleStep, titleFrame[5]);
                }
                if (this.gameData.status.values[8] == 1) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawOutlinedString(this.gameData.status.labels[1], panelWidth / 2 + innerX, innerY + 18 - 3,
                            Graphics.rgb(30, 30, 30), 66);
                } else {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(this.gameData.status.labels[1], panelWidth / 2 + innerX, innerY + 18 - 3, 66);
                }
                graphics.setColor(217, 206, 190);
                graphics.drawLine(left + 2, innerY + 18, right - 1, innerY + 18);
                int contentTop = innerY + 18 + 3;
                if ((mode == 1 || mode == 3) && isInteractive()) {
                    InputHandler.addRegion(graphics, 12, right - 7, contentTop + 1, 3, panelBottom - contentTop - 4, 983040,
                            RegionStyle.ofValues(new int[]{2, 1, 983040}));
                    if (!placing && mode != 3) {
                        InputHandler.addRegion(graphics, 4, innerX - 20, contentTop + 1, 40, panelBottom - contentTop - 4, 16);
                        InputHandler.addRegion(graphics, 4, innerX + 20, contentTop + 1, right - 90, panelBottom - contentTop - 4, 20);
                    }
                }
                int textRight = right - 8;
                int textLeft = left + 10;
                int rowY = innerY + 18 + 6;
                if (this.tab == 0) {
                    int graphBottom = rowY + 16 + 12 + 25;
                    // bar graph of the last 25 budget entries
                    if (this.gameData.town.budgetHistory.size() > 0) {
                        // Only the last 25 entries are shown. With 30 entries, bars start at entry
                        // 5.
                        int first = Game.max(this.gameData.town.budgetHistory.size() - 25, 0);
                        for (int bar = 0; bar < 25; bar++) {
                            int entry = first + bar;
                            if (entry >= this.gameData.town.budgetHistory.size()) {
                                break;
                            }
                            // Bar height is (value - historyMin)*12/historyRange + 12, centred on
                            // 12 pixels. If any visible bar would exceed 25, the range is
                            // recomputed once before the bars are drawn.
                            if ((((int[]) this.gameData.town.budgetHistory.elementAt(entry))[1] - historyMin) * 12 / historyRange + 12 > 25) {
                                updateAverage();
                                break;
                            }
                        }
                        for (int bar = 0; bar < 25; bar++) {
                            int entry = first + bar;
                            if (entry >= this.gameData.town.budgetHistory.size()) {
                                break;
                            }
                            int barHeight = (((int[]) this.gameData.town.budgetHistory.elementAt(entry))[1] - historyMin) * 12 / historyRange + 12;
                            // Bars of zero or negative height are drawn 1 pixel tall, so every
                            // entry stays visible.
                            if (barHeight <= 0) {
                                barHeight = 1;
                            }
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
                    int[] fillFrame = this.gameData.uiSprites.sprites[32].getFrameData(3, 0);
                    int fillWidth = barRight - 4 - fillX;
                    int fillStep;
                    for (int dx = 0; dx < fillWidth; dx += fillStep) {
                        fillStep = Game.min(fillWidth - dx, fillFrame[4]);
                        graphics.drawRegion(this.gameData.uiSprites.images[fillFrame[1]], fillX + dx, rowY - 2, fillFrame[2],
                                fillFrame[3], fillStep, fillFrame[5]);
                    }
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(font("11,,"), tr("\u4e8b\u696d\u4e88\u7b97"), textLeft, rowY);
                    graphics.setColor(30, 30, 30);
                    if (!isSimpleText()) {
                        graphics.drawString(font("11,,"), formatAmount(this.gameData.town.budget), textRight - 5, rowY, 4);
                    } else {
                        graphics.drawString(formatAmountPlain(this.gameData.town.budget), textRight - 5, rowY, 4);
                    }
                    int populationY = rowY + 17;
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(font("11,,"), tr("\u7dcf\u4eba\u53e3"), textLeft, populationY);
                    graphics.setColor(30, 30, 30);
                    graphics.drawString(font("11,,"), format("<0>\u4eba", formatNumber((long) this.gameData.town.getPopulation())),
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
                    graphics.drawString(font("11,,"), tr("\u4e8b\u696d"), labelX, infoY);
                    graphics.setColor(30, 30, 30);
                    FontStyle labelFont = font("11,,");
                    graphics.drawString(labelFont, formatCount("<0> \u4ef6", Town.getBusinessCount()), valueX, infoY, 4);
                    int zoneY = infoY + 21;
                    int zoneCount = 0;
                    // The indices are reset to -1 each frame. Only the first two open zones
                    // (status 2) fill the columns; -1 means an empty column.
                    MathUtils.fill(zoneIndices, -1);
                    for (int zoneIndex = 0; zoneIndex < this.gameData.zones.length; zoneIndex++) {
                        if (this.gameData.zones[zoneIndex].status == 2) {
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
                        int[] rect = this.gameData.getColumnRect(labelX, columnRight, 1, column, 2);
                        if (zone == null) {
                            this.gameData.uiSprites.draw(graphics, rect[0], zoneY, 66);
                        } else {
                            this.gameData.iconSprites.drawFrame(graphics, rect[0], zoneY, 13, zone.iconIndex);
                        }
                        int progressX = rect[0] + 14;
                        Game.drawProgressBar(graphics, progressX, zoneY + 8, rect[1] - progressX, 6, zone);
                    }
                    int landY = zoneY + 21;
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(font("11,,"), tr("\u571f\u5730"), labelX, landY);
                    graphics.setColor(30, 30, 30);
                    graphics.drawString(font("11,,"), format("<0>/<1> \uff8f\uff7d",
                            this.gameData.town.usedLand + "\t" + this.gameData.town.totalLand), valueX, landY, 4);
                    int shopY = landY + 21;
                    MathUtils.fill(shopIndices, -1);
                    int shopCount = 0;
                    for (int shopIndex = 0; shopIndex < this.gameData.town.shops.size(); shopIndex++) {
                        if (((Shop) this.gameData.town.shops.elementAt(shopIndex)).state != 0) {
                            shopIndices[shopCount] = shopIndex;
                            shopCount++;
                        }
                    }
                    // Only the first three shops whose state is not 0 are shown. Unused columns
                    // draw a placeholder icon and a progress bar given null.
                    for (int column = 0; column < 3; column++) {
                        Shop shop;
                        if (shopIndices[column] == -1) {
                            shop = null;
                        } else {
                            shop = (Shop) this.gameData.town.shops.elementAt(shopIndices[column]);
                        }
                        CityFacility facility = shop != null ? shop.getFacility() : null;
                        int[] rect = this.gameData.getColumnRect(labelX - (!placing ? 5 : 0), columnRight, 1, column, 3);
                        int progressX = rect[0] + 17;
                        Game.drawProgressBar(graphics, progressX, shopY + 8, rect[1] - progressX, 6, shop);
                        if (shop == null) {
                            this.gameData.uiSprites.draw(graphics, rect[0], shopY - 6, 65);
                        } else {
                            this.gameData.drawFacilityIcon(graphics, rect[0] + 3, shopY - 1, facility);
                        }
                    }
                    int statsLeft = statsX + 8;
                    int statsRight = textRight - 5;
                    // Each of the four badges takes one 21-pixel row, level with the rows on the
                    // left.
                    for (int stat = 0; stat < 4; stat++) {
                        Badge badge = this.gameData.badges[stat];
                        this.gameData.uiSprites.drawFrameAligned(graphics, (statsRight - statsLeft) / 2 + statsLeft, infoY - 5, 32, 1, 2);
                        this.gameData.iconSprites.drawFrame(graphics, statsLeft, infoY - 2, 54, badge.icon);
                        graphics.setColor(60, 100, 200);
                        graphics.drawString(font("10,-3,+1"), badge.name, statsLeft + 20, infoY);
                        graphics.setColor(30, 30, 30);
                        this.gameData.drawNumber(graphics, 37, (long) town.stats[stat], statsRight, infoY, 0, 4);
                        infoY += 21;
                    }
                    if (placing) {
                        int buttonY = panelBottom - 18;
                        graphics.setColor(60, 100, 200);
                        int[] button = this.gameData.drawButton(graphics, tr("\u4e8b\u696d\u3092\u63a8\u9032\u3059\u308b"),
                                (textRight - left) / 2 + left, buttonY, 2, isInteractive(), 10, isInteractive(), this, frame);
                        InputHandler.addRegion(graphics, button[0], button[1], button[2], button[3]);
                        // marks the button when some open zone can be pushed forward
                        boolean pushable = false;
                        for (int zoneIndex = 0; zoneIndex < this.gameData.zones.length; zoneIndex++) {
                            CityZone zone = this.gameData.zones[zoneIndex];
                            if (zone.status != 1 || !zone.unlocked) {
                                continue;
                            }
                            if (zone.hasFlag(4)) {
                                int count = 0;
                                for (int member = 0; member < this.gameData.staff.length; member++) {
                                    if (this.gameData.staff[member].hasFlag4()) {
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
                            for (int member = 0; member < this.gameData.staff.length; member++) {
                                if (this.gameData.staff[member].hasFlag8()) {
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
                            this.gameData.iconSprites.draw(graphics, (!isSimpleText() ? 20 : 0) + markX, buttonY + 3, 19);
                        }
                    }
                } else if (this.tab == 1) {
                    int barLeft = textLeft - 4;
                    int barRight = textRight - 5 + 4;
                    this.gameData.uiSprites.drawFrame(graphics, barLeft, rowY - 2, 32, 2);
                    this.gameData.uiSprites.drawFrame(graphics, barRight - 4, rowY - 2, 32, 4);
                    int fillX = barLeft + 4;
                    int[] fillFrame = this.gameData.uiSprites.sprites[32].getFrameData(3, 0);
                    int fillWidth = barRight - 4 - fillX;
                    int fillStep;
                    for (int dx = 0; dx < fillWidth; dx += fillStep) {
                        fillStep = Game.min(fillWidth - dx, fillFrame[4]);
                        graphics.drawRegion(this.gameData.uiSprites.images[fillFrame[1]], fillX + dx, rowY - 2, fillFrame[2],
                                fillFrame[3], fillStep, fillFrame[5]);
                    }
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(font("11,,"), tr("\u4e8b\u696d\u4e88\u7b97"), textLeft, rowY);
                    graphics.setColor(30, 30, 30);
                    if (!isSimpleText()) {
                        graphics.drawString(font("11,,"), formatAmount(this.gameData.town.budget), textRight - 5, rowY, 4);
                    } else {
                        graphics.drawString(formatAmountPlain(this.gameData.town.budget), textRight - 5, rowY, 4);
                    }
                    int lineY = rowY + 17;
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(font("11,,"), tr("\u4eca\u5e74\u306e\u53ce\u652f"), textLeft, lineY);
                    // The year's balance is income minus spending, from row 1 of the balance
                    // table. It shows blue with a plus sign when positive, red when negative, and
                    // dark grey at zero.
                    long yearBalance = this.gameData.town.balance[1][0] - this.gameData.town.balance[1][1];
                    if (yearBalance > 0L) {
                        graphics.setColor(0, 0, 200);
                    } else if (yearBalance < 0L) {
                        graphics.setColor(255, 0, 0);
                    } else {
                        graphics.setColor(30, 30, 30);
                    }
                    if (!isSimpleText()) {
                        graphics.drawString(font("11,,"), (yearBalance > 0L ? "+" : "") + formatAmount(yearBalance),
                                textRight - 5, lineY, 4);
                    } else {
                        graphics.drawString((yearBalance > 0L ? "+" : "") + formatAmountPlain(yearBalance), textRight - 5, lineY, 4);
                    }
                    lineY += 17;
                    int countX = textLeft + 52;
                    if (placing) {
                        countX += 20;
                    }
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(font("11,,"), tr("\u304a\u5e97"), textLeft, lineY);
                    graphics.setColor(30, 30, 30);
                    graphics.drawString(font("11,,"), formatCount("<0>\u4ef6", town.getShopCount()), countX, lineY, 4);
                    this.gameData.iconSprites.drawFrame(graphics, countX + 4, lineY + 5, 42, 1);
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(font("11,,"), tr("\u6cd5\u4eba\u7a0e"), countX + 15, lineY);
                    graphics.setColor(30, 30, 30);
                    if (!isSimpleText()) {
                        graphics.drawString(font("11,,"), formatAmount(town.corporateTax), textRight - 4, lineY, 4);
                    } else {
                        graphics.drawString(formatAmountPlain(town.corporateTax), textRight - 4, lineY, 4);
                    }
                    lineY += 17;
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(font("11,,"), tr("\u4e8b\u696d"), textLeft, lineY);
                    graphics.setColor(30, 30, 30);
                    graphics.drawString(font("11,,"), formatCount("<0>\u4ef6", Town.getBusinessCount()), countX, lineY, 4);
                    this.gameData.iconSprites.drawFrame(graphics, countX + 4, lineY + 4, 42, 1);
                    graphics.setColor(60, 100, 200);
                    FontStyle labelFont = font("11,,");
                    String upkeepLabel = tr("\u7dad\u6301\u8cbb");
                    countX += 15;
                    graphics.drawString(labelFont, upkeepLabel, countX, lineY);
                    graphics.setColor(30, 30, 30);
                    if (!isSimpleText()) {
                        graphics.drawString(font("11,,"), formatAmount(Town.getUpkeep()), textRight - 5, lineY, 4);
                    } else {
                        graphics.drawString(formatAmountPlain(Town.getUpkeep()), textRight - 5, lineY, 4);
                    }
                    // position of each slot inside the shop that covers it, 0 for the first slot
                    int[] cellOffsets = getSlotOffsets();
                    int gridX = (textRight - 5 - textLeft) / 2 + textLeft - 85;
                    int gridY = panelBottom - 3 - 77;
                    // The slot grid is 10 wide, so cell (x, y) is index y*10+x. Cell (3, 2) is
                    // slot 23.
                    int selected = selectedCell[1] * 10 + selectedCell[0];
                    // The detail box appears only in modes 2 and 4, and only when the selected
                    // slot exists and holds a shop.
                    if ((mode == 2 || mode == 4) && selected < town.slots.length && town.slots[selected] != null) {
                        Shop shop = this.gameData.town.slots[selected];
                        CityFacility facility = shop.getFacility();
                        int boxLeft = left + 10;
                        int boxRight = textRight + 0;
                        int boxBottom = gridY - 3;
                        if (placing) {
                            boxBottom -= 22;
                        }
                        int boxTop = boxBottom - 79;
                        int divider = boxRight - 60;
                        Game.drawBox(graphics, boxLeft, boxTop, boxRight, boxBottom);
                        int nameX = boxLeft + 20;
                        int iconY = boxTop + 7;
                        this.gameData.drawFacilityIcon(graphics, nameX, iconY, facility);
                        this.gameData.iconSprites.drawAligned(graphics, divider - 30, iconY, 14, 4);
                        this.gameData.drawStars(graphics, divider - 10 + (facility.isWide() ? 10 : 0), iconY + 1, facility.rank, 4);
                        int nameY = iconY + 18;
                        graphics.setColor(30, 30, 30);
                        graphics.drawString(shop.getName(), (divider - 10 - nameX) / 2 + nameX, nameY, 2);
                        int detailY = nameY + 18;
                        graphics.setColor(60, 100, 200);
                        graphics.drawString(tr("\u7a0e\u53ce"), nameX, detailY);
                        if (facility.getTaxType() == -1) {
                            graphics.setColor(128, 128, 128);
                            graphics.drawString(tr("\u306a\u3057"), divider - 10, detailY, 4);
                        } else {
                            graphics.setColor(30, 30, 30);
                            if (!isSimpleText()) {
                                graphics.drawString(formatAmount(shop.taxIncome), divider - 10, detailY, 4);
                            } else {
                                graphics.drawString(formatAmountCompact(shop.taxIncome), divider - 10, detailY, 4);
                            }
                        }
                        detailY += 18;
                        if (shop.state == 0) {
                            graphics.setColor(60, 100, 200);
                            graphics.drawString(tr("\u7acb\u9000"), nameX, detailY);
                            int leaveCost = facility.getLeaveCost();
                            graphics.setColor(30, 30, 30);
                            if (!this.gameData.canAfford((long) leaveCost)) {
                                graphics.setColor(255, 0, 0);
                            }
                            if (!isSimpleText()) {
                                graphics.drawString(formatAmount((long) leaveCost), divider - 10, detailY, 4);
                            } else {
                                graphics.drawString(formatAmountCompact((long) leaveCost), divider - 10, detailY, 4);
                            }
                        } else if (shop.state == 1) {
                            graphics.setColor(60, 100, 200);
                            graphics.drawString(tr("\u8a98\u81f4\u4e2d"), nameX, detailY);
                            graphics.setColor(30, 30, 30);
                            // Progress is shown as a whole percentage. A progress of 30 over a
                            // duration of 120 shows 25%.
                            graphics.drawString(shop.progress * 100 / shop.duration + "%", divider - 10, detailY, 4);
                        } else if (shop.state == 2) {
                            graphics.setColor(60, 100, 200);
                            graphics.drawString(tr("\u7acb\u9000\u304d"), nameX, detailY);
                            graphics.setColor(30, 30, 30);
                            graphics.drawString(shop.progress * 100 / shop.duration + "%", divider - 10, detailY, 4);
                        }
                        graphics.setColor(200, 200, 200);
                        boxBottom -= 5;
                        graphics.drawLine(divider + 4, boxTop + 5, divider + 4, boxBottom);
                        for (int effectIndex = 0; effectIndex < facility.effects.length; effectIndex++) {
                            Badge badge = this.gameData.badges[effectIndex];
                            int effectY = boxTop + 7 + effectIndex * 18;
                            this.gameData.iconSprites.drawFrame(graphics, divider + 10, effectY - 2, 54, badge.icon);
                            int effect = facility.getEffect(effectIndex);
                            if (effect != -1) {
                                this.gameData.iconSprites.drawFrameAligned(graphics, boxRight - 10, effectY + 1, 72, effect, 4);
                            }
                        }
                    }
                    if (placing) {
                        gridY -= 20;
                    }
                    int gridLeft;
                    int gridWidth;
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
                    // noShopsYet is true only in modes 3 and 4 when slot 0 is empty. Drawing
                    // starts from cell 0 either way.
                    if (mode != 3 && mode != 4 || town.slots[0] != null) {
                        noShopsYet = false;
                        cell = 0;
                    } else {
                        noShopsYet = true;
                        cell = 0;
                    }
                    while (cell < 40) {
                        int column = cell % 10;
                        int row = cell / 10;
                        if (cell < town.slots.length && town.slots[cell] != null) {
                            Shop shop = town.slots[cell];
                            CityFacility facility = shop.getFacility();
                            // The tiling offsets restart at a shop's first slot and carry over
                            // when its run continues onto the next row. This keeps the texture
                            // continuous across the row break.
                            if (cellOffsets[cell] == 0) {
                                barOffset = 0;
                                colorOffset = 0;
                            }
                            // end of this shop's run within the current row
                            int end;
                            // The run stops at the next empty slot, at the next shop's first slot
                            // (offset 0) or at a row boundary (a multiple of 10). A shop wrapping
                            // past a row end is drawn as two runs.
                            for (end = cell + 1; end < town.slots.length && town.slots[end] != null && cellOffsets[end] != 0
                                    && end % 10 != 0; end++) {}
                            int cellX = gridLeft + (placing ? 22 : 17) * column;
                            int cellY = gridY + row * 19;
                            int spanWidth = (placing ? 22 : 17) * (end - cell - 1) + 18;
                            int boxWidth;
                            // A run that ends before the shop's last slot, or starts after its
                            // first, gets 1 extra pixel on that side, so the two pieces join
                            // across the row break.
                            if (cellOffsets[end - 1] < facility.width - 1) {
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
                            int[] colorFrame = this.gameData.gridSprites.sprites[2].getFrameData(facility.tileIndex, 0);
                            if (shop.state != 0) {
                                graphics.setBlend(0, 128, 0);
                            }
                            int colorY = cellY + 2;
                            int colorX = boxX + 2;
                            int colorEnd = colorX + boxWidth - 4;
                            int colorStep;
                            // colorOffset wraps modulo the frame width, so the texture keeps its
                            // phase from one piece to the next.
                            for (; colorX < colorEnd; colorX += colorStep) {
                                colorStep = Game.min(colorEnd - colorX, colorFrame[4] - colorOffset);
                                graphics.drawRegion(this.gameData.gridSprites.images[colorFrame[1]], colorX, colorY, colorOffset,
                                        colorFrame[2], colorStep, colorFrame[5]);
                                colorOffset = (colorOffset + colorStep) % colorFrame[4];
                            }
                            if (shop.state != 0) {
                                graphics.resetBlend();
                            }
                            int[] sizeFrame = this.gameData.gridSprites.sprites[1].getFrameData(facility.width - 1, 0);
                            int barY = cellY + 20 - 3;
                            int barX = boxX + 1;
                            int barEnd = barX + boxWidth - 2;
                            if (shop.state != 0) {
                                // a shop moving in or out fills its bar by progress
                                int filled = (shop.state == 1 ? shop.progress : shop.duration - shop.progress) * (facility.width * 100)
                                        / shop.duration - cellOffsets[cell] * 100;
                                int span = (cellOffsets[end - 1] + 1) * 100 - cellOffsets[cell] * 100;
                                // The 0.999 bias rounds up for a shop moving out, so the bar does
                                // not empty a pixel early. A shop moving in rounds down.
                                float bias = shop.state == 1 ? 0.0F : 0.999F;
                                int barSpan = barEnd - barX;
                                barEnd = Game.min((int) (bias + (float) filled * barSpan / span), barSpan) + barX;
                            }
                            while (barX < barEnd) {
                                int barStep = Game.min(barEnd - barX, sizeFrame[4] - barOffset);
                                graphics.drawRegion(this.gameData.gridSprites.images[sizeFrame[1]], barX, barY, barOffset,
                                        sizeFrame[2], barStep, sizeFrame[5]);
                                barX += barStep;
                                // The bar offset stops at the frame's last column instead of
                                // wrapping, so a long bar stretches its final pixel column.
                                barOffset = Game.min(barOffset + barStep, sizeFrame[4] - 1);
                            }
                            graphics.setColor(0, 0, 0);
                            graphics.drawRect(cellX, cellY, spanWidth, 20.0F);
                            cell = end;
                            continue;
                        }
                        cell++;
                    }
                    if (mode == 3 || mode == 2 || mode == 4) {
                        int rowBase = selectedCell[1] * 10;
                        int target = selectedCell[0] + rowBase;
                        // The cursor animates 0, 3, 6, 3 every two frames. Each value is the base
                        // of a left, middle and right frame triple.
                        int phase = frame / 2 % 4;
                        int cursorFrame;
                        if (phase == 0) {
                            cursorFrame = 0;
                        } else if (phase == 1) {
                            cursorFrame = 3;
                        } else if (phase == 2) {
                            cursorFrame = 6;
                        } else if (phase == 3) {
                            cursorFrame = 3;
                        } else {
                            cursorFrame = 0;
                        }
                        if (target < town.slots.length && town.slots[target] != null) {
                            // go back to the first slot of the selected shop
                            for (; cellOffsets[target] != 0; target--) {}
                            CityFacility facility = town.slots[target].getFacility();
                            int next;
                            // The cursor is drawn run by run, like the shop boxes. End caps go
                            // only at the shop's first and last slots.
                            for (int start = target; start < facility.width + target; start = next) {
                                for (next = start + 1; next < town.slots.length && town.slots[next] != null && cellOffsets[next] != 0
                                        && next % 10 != 0; next++) {}
                                int cursorX = start % 10 * 22 + gridLeft - 1;
                                int cursorY = start / 10 * 19 + gridY - 1;
                                int cursorWidth = (next - start - 1) * 22 + 18 + 2;
                                if (cellOffsets[next - 1] < facility.width - 1) {
                                    cursorWidth--;
                                }
                                if (cellOffsets[start] != 0) {
                                    cursorX++;
                                    cursorWidth--;
                                }
                                if (cellOffsets[start] == 0) {
                                    this.gameData.gridSprites.drawFrame(graphics, cursorX, cursorY, 3, cursorFrame + 0);
                                    cursorX += 4;
                                    cursorWidth -= 4;
                                }
                                if (cellOffsets[next - 1] == facility.width - 1) {
                                    this.gameData.gridSprites.drawFrame(graphics, cursorX + cursorWidth - 4, cursorY, 3, cursorFrame + 2);
                                    cursorWidth -= 4;
                                }
                                Game.drawStretched(graphics, this.gameData.gridSprites, cursorX, cursorY, 3, cursorFrame + 1, cursorWidth);
                            }
                        } else {
                            // An empty or out-of-range cell gets a plain single-cell cursor.
                            int cursorX = selectedCell[0] * 22 + gridLeft - 1;
                            int cursorY = selectedCell[1] * 19 + gridY - 1;
                            this.gameData.gridSprites.drawFrame(graphics, cursorX + 0, cursorY, 3, cursorFrame + 0);
                            this.gameData.gridSprites.drawFrame(graphics, cursorX + 4, cursorY, 3, cursorFrame + 1);
                            this.gameData.gridSprites.drawFrame(graphics, cursorX + 16, cursorY, 3, cursorFrame + 2);
                        }
                    }
                    // shift the touch areas by the physical screen height
                    Display defaultDisplay = IApplication.getActivity().getWindowManager().getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    defaultDisplay.getMetrics(metrics);
                    // Screen height in inches sets a vertical touch shift. At 3.7 inches the shift
                    // is 7; at 6.0 inches it is 7 - 2.3*14/2.3 = -7. Results of 8 or more become
                    // 7, and -8 or less become -7.
                    float shift = 7.0F - (float) (metrics.heightPixels / metrics.ydpi - 3.7) * 14.0F / 2.3F;
                    float touchShift = shift <= -8.0F ? -7.0F : shift >= 8.0F ? 7.0F : shift;
                    if (mode == 3 || mode == 2 || mode == 4) {
                        for (int row = 0; row < 4; row++) {
                            for (int column = 0; column < 10; column++) {
                                int regionY = row % 4 * 19 + gridY;
                                // Each cell region carries column<<8 | row | 0xc0000. Column 3,
                                // row 2 gives 0xc0302. The regions are 33 pixels tall, larger than
                                // the 19-pixel row pitch.
                                InputHandler.addRegion(graphics, 26, gridLeft + column % 10 * 22 - 2, (int) touchShift + regionY, 22, 33,
                                        column << 8 | row << 0 | 0xc0000);
                            }
                        }
                    }
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(font("10,,+1"), format("<0>/<1> \u30de\u30b9",
                            this.gameData.town.usedLand + "\t" + this.gameData.town.totalLand), gridLeft + gridWidth - 2,
                            gridY + 77 - 2 - 12, 4);
                    if (placing) {
                        int hintY = panelBottom - 18;
                        if (mode != 4 && mode != 2) {
                            graphics.setColor(60, 100, 200);
                            graphics.drawString(tr("\u30bf\u30c3\u30c1\u3067\u304a\u5e97\u3092\u8a98\u81f4"), left + (textRight - left) / 2,
                                    hintY, 2);
                        } else {
                            int target = selectedCell[1] * 10 + selectedCell[0];
                            graphics.setColor(60, 100, 200);
                            if (target < town.slots.length) {
                                if (town.slots[target] != null) {
                                    graphics.drawString(tr("\u30bf\u30c3\u30c1\u3067\u8a73\u3057\u3044\u60c5\u5831\u3092\u898b\u308b"),
                                            left + (textRight - left) / 2, hintY, 2);
                                } else {
                                    graphics.drawString(tr("\u7a7a\u304d\u5730\u306b\u304a\u5e97\u3092\u8a98\u81f4\u3057\u307e\u3059"),
                                            left + (textRight - left) / 2, hintY, 2);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!placing) {
            // Hints show only when focused, interactive, in mode 0 and with hints present. They
            // are also withheld when status value 8 is 0 with events pending, or when the choice
            // is not 3.
            boolean showHints = Game.isFocused(this) && interactive && mode == 0 && hintCount > 0;
            if (this.gameData.status.values[8] == 0 && this.gameData.pendingEvents.size() > 0) {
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
            if (Game.isFocused(this) && interactive && (mode == 0 || mode == 1)) {
                int mapBottom = spriteLoader.getHeight() - 44;
                graphics.setClip((float) viewX, (float) viewY, (float) viewWidth, (float) (mapBottom - viewY));
                this.gameData.drawMapOverlay(graphics, mapBottom);
                graphics.clearClip();
            }
            // The sales-end notice is drawn only in mode 0, each line on a translucent white box
            // sized to its text.
            if (finishedMagazine != null && mode == 0) {
                String magazineName = finishedMagazine.getName();
                int lineY = viewY + 2;
                Font textFont = graphics.getFont();
                String endText = format("<0>\u306e\u8ca9\u58f2\u7d42\u4e86", magazineName);
                int endWidth = textFont.stringWidth(endText);
                graphics.setColor(255, 255, 255);
                graphics.setBlend(1, 155, 100);
                isSimpleText();
                graphics.fillRect(2.0F, lineY - 1, endWidth + 4, 14.0F);
                graphics.resetBlend();
                if (!isSimpleText()) {
                    TextRenderer.drawWrapped(graphics, endText, 4.0F, lineY, 238.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 33);
                } else {
                    graphics.setColor(30, 30, 30);
                    graphics.drawString(endText, 4.0F, lineY);
                }
                int salesY = lineY + 15;
                String salesText = format("\u58f2\u4e0a\u306f     <0>\u90e8\u3067\u3057\u305f",
                        formatNumber((long) finishedMagazine.sales));
                int salesWidth = textFont.stringWidth(salesText);
                graphics.setColor(255, 255, 255);
                graphics.setBlend(1, 155, 100);
                graphics.fillRect(2.0F, salesY - 1, salesWidth + 4, 14.0F);
                graphics.resetBlend();
                graphics.setColor(30, 30, 30);
                graphics.drawString(salesText, 4.0F, salesY);
            }
            // When status value 8 is 1 the hints are drawn again, blended, above the notice.
            if (showHints && this.gameData.status.values[8] == 1) {
                graphics.setBlend(1, 55, 200);
                for (int index = 0; index < hintCount; index++) {
                    int[] hint = hints[index];
                    this.gameData.drawHint(graphics, hint[0], hint[1], hint[2], 0);
                }
                graphics.resetBlend();
            }
            // Mode 5 dims the whole screen, then draws the overlay menu and returns before
            // drawStep is set to 33.
            if (mode == 5) {
                graphics.setColor(Graphics.rgb(0, 0, 0));
                graphics.setBlend(1, 128, 127);
                graphics.fillRect(0.0F, 0.0F, spriteLoader.getWidth(), spriteLoader.getHeight());
                graphics.setBlend(0, 255, 0);
            }
            if (mode == 5) {
                drawOverlayMenu(graphics);
                return;
            }
        }
        // Reaching 33 marks a frame that drew to the end.
        drawStep = 33;
    }
}
