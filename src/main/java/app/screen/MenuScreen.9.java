package app.screen;

import app.Game;
import game.Advert;
import app.game.Badge;
import app.game.CityZone;
import game.Ledger;
import game.Member;
import game.Neighbor;
import game.Notice;
import game.Plan;
import game.Serial;
import map.Cell;
import map.Route;
import map.Town;
import app.viewer.InputHandler;

import java.util.Vector;

import ralrarex.android.math.MathUtil;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StringUtil;

// Popup list windows: projects, town changes, adverts, serials and neighbouring towns.
public final class MenuScreen extends PanelScreen {
    public static final String YES_NO_LABELS = Localizer.localize("\u306f\u3044\t\u3044\u3044\u3048");
    public Ledger ledger;
    public Plan plan;
    public int[] itemIds;
    public int[] levels;
    public int[] scales;        // chosen scale per item
    public int[][] rows;
    public int[] modes;         // column mode per tab
    public Vector entries;
    public int selectedIndex;
    private TextBox textBox;
    private String[] choiceLabels;
    private boolean[] changedFlags;
    private int scrollOffset;
    private int animTick;
    private int curTime;
    public int actionCode;
    public int cooldown;
    public int mode2;
    public boolean showHelp;
    public String title3;
    public String[] labels;
    public int selectedRow;
    public int columnIndex;
    public Cell cell;
    public Advert selectedAd;
    public Member member;
    public Notice notice;
    public Neighbor neighbor;
    public Route route;
    public Serial selectedSerial;
    public int screenId;
    private int cursor2;
    private int anchor;
    private int subCursor;

    /**
     * Draws the popup for the current screenId: 62 is the project list, 63 one project's detail,
     * 64 the town-change report, 67 the advert list, 68 the serial list, and 65, 66 and 95 the
     * neighbouring-town panels. Any other id goes to drawScreen7.
     */
    private void drawScreen6(Graphics g) {
        if (screenId == 62) {
            int[] rect = drawPanelWithIndex(g, 218, 186, gameData.profile.texts[1] + getLabel(" \u4e8b\u696d\u8a08\u753b"), 8, 24, 21, 4, selectedRow, rows.length);
            int dx = rect[9] + 10;
            int[] ids = rows[selectedRow];
            drawHeader(g, rect, ids.length, 6, 131072);
            int headerY = offsetBack(rect[6]);
            g.setColor(60, 100, 200);
            if (selectedRow == 0) {
                g.drawText(getLabel("\u958b\u59cb\u3059\u308b\u4e8b\u696d"), rect[9] + 5, headerY);
                g.drawTextAligned(getLabel("\u8cbb\u7528"), rect[7] - 10, headerY, 4);
            } else if (selectedRow == 1) {
                gameData.sprites.drawAligned(g, rect[9] + 5 + 36 - 2, headerY - 3, 60, 0, 2);
                gameData.sprites.drawAligned(g, rect[7] - 80, headerY - 1, 61, 0, 2);
                g.drawTextAligned(getLabel("\u7dad\u6301\u8cbb"), rect[7] - 10, headerY, 4);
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
                    g.setPackedColor(Game.cursorColor);
                    cursorX--;
                    g.fillArea(cursorX, rowY - 1, rect[7] - 10 + 1, rowY + 12 + 1);
                }
                // The button id packs the row index under bit 0x20000 (131072), the same tag
                // passed to drawHeader, so touch input can recover the row.
                InputHandler.addButton(g, 11, dx + 20 - 2, rowY - 2, rect[7] - 10 - (dx + 20 - 1) + 3, 16, 0x20000 | index);
                int textColor;
                if (cursor2 == index) {
                    textColor = Game.selectedTextColor;
                } else {
                    textColor = Game.textColor;
                }
                g.setPackedColor(textColor);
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
                            Game.drawProgress(g, barX, rowY + 13, barWidth, 3, zone);
                        }
                        if (zone.hasFlag(12)) {
                            gameData.icons.drawIcon(g, dx, rowY - 1, 13, zone.tier);
                        }
                        g.setPackedColor(textColor);
                        g.drawTextFont(getFont("11,,"), zone.name, nameX, rowY);
                        if (zone.state == 2) {
                            // Progress percent is elapsed * 100 / subState in integer math, so 7
                            // of 20 shows 35%. A subState of 0 would throw, so zones in state 2
                            // must carry a positive subState.
                            g.drawTextFontAligned(getFont("11,,"), zone.elapsed * 100 / zone.subState + "%", rect[7] - 10, rowY, 4);
                        } else {
                            int[] range = zone.rangeFor(1);
                            if (!gameData.canAfford((long) range[0])) {
                                g.setColor(255, 0, 0);
                            }
                            if (range[0] == range[1]) {
                                if (!isPortrait()) {
                                    g.drawTextFontAligned(getFont("11,,"), formatMoney((long) range[0]), rect[7] - 10, rowY, 4);
                                } else {
                                    g.drawTextFontAligned(getFont("11,,"), formatCompactNumber((long) range[0]), rect[7] - 10, rowY, 4);
                                }
                            } else if (!isPortrait()) {
                                g.drawTextFontAligned(getFont("11,,"), formatMoney((long) range[0]) + "\u301c", rect[7] - 10, rowY, 4);
                            } else {
                                g.drawTextFontAligned(getFont("11,,"), formatCompactNumber((long) range[0]) + "\u301c", rect[7] - 10, rowY, 4);
                            }
                        }
                    } else if (selectedRow == 1) {
                        if (zone.hasFlag(12)) {
                            gameData.icons.drawIcon(g, dx, rowY - 1, 13, zone.tier);
                        }
                        g.setPackedColor(textColor);
                        g.drawTextFont(getFont("10,,+1"), zone.name, nameX, rowY);
                        gameData.icons.drawIconAligned(g, rect[7] - 80, rowY + 1, 23, zone.currentPeriod, 2);
                        int upkeep = zone.currentValue();
                        if (upkeep > 0) {
                            if (!isPortrait()) {
                                g.drawTextFontAligned(getFont("11,,"), formatMoney((long) upkeep), rect[7] - 10, rowY, 4);
                            } else {
                                g.drawTextFontAligned(getFont("11,,"), formatCompactNumber((long) upkeep), rect[7] - 10, rowY, 4);
                            }
                        }
                    }
                    if (zone.started) {
                        gameData.icons.drawMark(g, dx - 6, rowY - 2, 19);
                        // Marks a record as seen whenever its row is actually drawn. Rows scrolled
                        // out of view are not marked.
                        changedFlags[zone.recordId] = true;
                    }
                }
                if (Game.isFocused(this) && cursor2 == index) {
                    gameData.icons.animations[4].draw(g, dx - 12, rowY + 6, gameData.icons.tick);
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
                    g.drawRichText(getFont("11,,"),
                            formatLabel("\u3042\u3068 <co=0,0,0><0>\u4ef6</co> \u4e8b\u696d\u3092\u958b\u59cb\u53ef\u80fd\u3067\u3059",
                            2 - startedCount), 120.0F, footerY, 2);
                } else {
                    g.drawRichText(getFont("11,,"),
                            getLabel("\u3053\u308c\u4ee5\u4e0a\u306e\u4e8b\u696d\u306f\u59cb\u3081\u3089\u308c\u307e\u305b\u3093"),
                            120.0F, footerY, 2);
                }
            } else {
                g.setColor(60, 100, 200);
                g.drawTextFont(getFont("11,,"), getLabel("\u4e8b\u696d\u306e\u7dad\u6301\u8cbb"), rect[9] + 10, footerY);
                g.setColor(30, 30, 30);
                g.drawTextFontAligned(getFont("11,,"), formatLabel("<0>\u4ef6", ids.length), rect[9] + 5 + 120, footerY, 4);
                if (!isPortrait()) {
                    g.drawTextFontAligned(getFont("11,,"), formatMoney(Town.totalUpkeep()), rect[7] - 10, footerY, 4);
                } else {
                    g.drawTextFontAligned(getFont("11,,"), formatCompactNumberAlt(Town.totalUpkeep()), rect[7] - 10, footerY, 4);
                }
            }
        } else if (screenId == 63) {
            CityZone zone = gameData.zones[itemIds[selectedRow]];
            String title = zone.state == 3 ? getLabel("\u5b9f\u884c\u4e2d\u306e\u4e8b\u696d")
                    : getLabel("\u958b\u59cb\u3059\u308b\u4e8b\u696d");
            int scale = scales[selectedRow];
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
                g.drawTextFont(getFont("10,-8,+1"), getLabel("\u4e0a\u4e0b\u30ad\u30fc\u3067\u898f\u6a21\u3092\u5909\u66f4"), rect[9] + 60, headerY);
            }
            int nameY = rect[6] + 7 + 6;
            if (zone.started) {
                gameData.icons.drawMark(g, rect[9] + 10 - 5, nameY + 2 - 10, 19);
            }
            g.setColor(255, 255, 255);
            g.drawTextOutlined("\u300e" + zone.name + "\u300f", 120.0F, nameY - 3, Graphics.rgb(0, 160, 0), 2);
            int scaleY = nameY + 20;
            if (zone.hasSteps()) {
                // arrows to raise or lower the scale
                if (scale < zone.stepCount) {
                    InputHandler.addButton(g, 4, 90, scaleY - 25, 60, 45, 17);
                    if (input.isPressed(4, 17)) {
                        gameData.icons.drawIconAligned(g, 123.0F, scaleY - 1 + 3 - animTick / 10 % 2, 103, 2, 66);
                    } else {
                        gameData.icons.drawIconAligned(g, 123.0F, scaleY - 1 + 3 - animTick / 10 % 2, 103, 0, 66);
                    }
                }
                if (scale > 1) {
                    InputHandler.addButton(g, 4, 90, scaleY + 20, 60, 45, 19);
                    if (input.isPressed(4, 19)) {
                        gameData.icons.drawIconAligned(g, 123.0F, scaleY + 12 + 2 + 15 + animTick / 10 % 2, 103, 3, 18);
                    } else {
                        gameData.icons.drawIconAligned(g, 123.0F, scaleY + 12 + 2 + 15 + animTick / 10 % 2, 103, 1, 18);
                    }
                }
                g.setColor(247, 221, 177);
                g.drawRect(90.0F, scaleY - 6 + 10, 60.0F, 23.0F);
                gameData.sprites.drawFrame(g, 97.0F, scaleY - 1 + 10, 61, 0);
                gameData.icons.drawIconAligned(g, 139.0F, scaleY + 1 + 10, 23, scale, 2);
                if (zone.state == 3) {
                    // For a running project, arrows show whether the chosen scale is above or
                    // below the current period.
                    if (zone.currentPeriod < scale) {
                        gameData.icons.drawIconAligned(g, 163.0F, scaleY - 1 - 2, 73, 0, 2);
                    }
                    if (zone.currentPeriod > scale) {
                        gameData.icons.drawIconAligned(g, 163.0F, scaleY - 1 + 5, 73, 1, 2);
                    }
                }
            } else if (zone.hasFlag(12)) {
                gameData.icons.drawIconAligned(g, 120.0F, scaleY - 1, 13, zone.tier, 2);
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
                    description = description + formatLabelPadded("\n<co=60,100,200><0></co>\u3068\u5408\u4f75\u4e2d", gameData.neighbors[zone.lastPeriod].name);
                } else {
                    int mergeable = 0;
                    for (int i = 0; i < gameData.neighbors.length; i++) {
                        if (gameData.neighbors[i].canMerge()) {
                            mergeable++;
                        }
                    }
                    description = description + formatLabel("\n<co=60,100,200><0></co>\u3064\u306e\u753a\u3068\u5408\u4f75\u53ef\u80fd", mergeable);
                }
            }
            int textY = descY + 16;
            if (!isPortrait()) {
                TextBox.drawTextSpaced(g, description, rect[9] + 5, textY, rect[10] - 10, lineGap, Graphics.rgb(30, 30, 30), 4, 2);
            } else {
                TextBox.drawText(g, description, rect[9] + 5, textY, rect[10] - 10, lineGap, Graphics.rgb(30, 30, 30));
            }
            int rateY = textY + 16;
            for (int i = 0; i < rates.length; i++) {
                int[] column = gameData.layoutColumn(rect[9] + 20, rect[7] - 20, 0, i, rates.length);
                int key = rates[i][0];
                int amount = rates[i][1];
                // keys from 1000 on name an industry, the rest a fixed label
                String label = key / 1000 == 1 ? gameData.badges[key % 1000].name : CityZone.labels[key];
                g.setColor(60, 100, 200);
                g.drawTextAligned(label, column[2] - 2, rateY, 4);
                if (amount > 0) {
                    g.setColor(30, 30, 30);
                } else {
                    g.setColor(255, 0, 0);
                }
                g.drawText((amount >= 0 ? "+" : "") + amount, column[2], rateY);
            }
            int costY = rect[8] - 32 - 2;
            int[] upkeep = zone.altRangeFor(scale);
            if (upkeep[0] > 0) {
                g.setPackedColor(Graphics.rgb(60, 100, 200));
                g.drawText(getLabel("\u7dad\u6301\u8cbb"), rect[9] + 35, costY);
                g.setColor(30, 30, 30);
                if (!isPortrait()) {
                    g.drawTextAligned(formatMoney((long) upkeep[0]), rect[7] - 35, costY, 4);
                } else {
                    g.drawTextAligned(formatCompactNumber((long) upkeep[0]), rect[7] - 35, costY, 4);
                }
                // When a range's two ends differ, a wave dash follows the lower bound to mark it
                // as "from" that value.
                if (upkeep[0] != upkeep[1]) {
                    g.drawText("\u301c", rect[7] - 35, costY);
                }
            }
            costY += 16;
            if (zone.state == 3 && zone.hasFlag(8)) {
                g.setColor(60, 100, 200);
                g.drawText(getLabel("\u4ea4\u6d41\u5148"), rect[9] + 35, costY);
                g.setColor(30, 30, 30);
                g.drawTextAligned(gameData.neighbors[zone.lastPeriod].name, rect[7] - 35, costY, 4);
            } else {
                g.setColor(60, 100, 200);
                g.drawText(getLabel("\u8cbb\u7528"), rect[9] + 35, costY);
                if (zone.state == 2) {
                    g.setColor(128, 128, 128);
                    g.drawTextAligned("------", rect[7] - 35, costY, 4);
                } else if (zone.state == 3) {
                    // For a running zone, the cost is incomeAt(scale). Zero means no change cost
                    // and shows dashes.
                    int cost = zone.incomeAt(scale);
                    if (cost == 0) {
                        g.setColor(128, 128, 128);
                        g.drawTextAligned("------", rect[7] - 35, costY, 4);
                    } else {
                        g.setPackedColor(Graphics.rgb(30, 30, 30));
                        if (!gameData.canAfford((long) cost)) {
                            g.setColor(255, 0, 0);
                        }
                        if (!isPortrait()) {
                            g.drawTextAligned(formatMoney((long) cost), rect[7] - 35, costY, 4);
                        } else {
                            g.drawTextAligned(formatCompactNumber((long) cost), rect[7] - 35, costY, 4);
                        }
                    }
                } else {
                    int[] range = zone.rangeFor(scale);
                    g.setPackedColor(Graphics.rgb(30, 30, 30));
                    if (!gameData.canAfford((long) range[0])) {
                        g.setPackedColor(Graphics.rgb(255, 0, 0));
                    }
                    if (range[0] == range[1]) {
                        if (!isPortrait()) {
                            g.drawTextAligned(formatMoney((long) range[0]), rect[7] - 35, costY, 4);
                        } else {
                            g.drawTextAligned(formatCompactNumber((long) range[0]), rect[7] - 35, costY, 4);
                        }
                    } else {
                        if (!isPortrait()) {
                            g.drawTextAligned(formatMoney((long) range[0]), rect[7] - 35, costY, 4);
                        } else {
                            g.drawTextAligned(formatCompactNumber((long) range[0]), rect[7] - 35, costY, 4);
                        }
                        g.drawText("\u301c", rect[7] - 35, costY);
                    }
                }
            }
            int footerY = offsetForward(rect[8]);
            g.setColor(0, 0, 0);
            if (zone.state == 3) {
                // If the scale is left at the current period, the button stops the project.
                // Otherwise it changes the scale, greyed out when unaffordable.
                if (zone.currentPeriod == scale) {
                    g.setPackedColor(Graphics.rgb(255, 0, 0));
                    int[] button = drawButton(g, getLabel("\u4e8b\u696d\u3092\u4e2d\u6b62\u3059\u308b"), 120, footerY, 2, true, 10, true);
                    InputHandler.addButtonRect(g, button[0], button[1], button[2], button[3]);
                } else {
                    g.setColor(0, 0, 0);
                    int cost = zone.incomeAt(scale);
                    if (!gameData.canAfford((long) cost)) {
                        g.setColor(128, 128, 128);
                    }
                    int[] button = drawButton(g, getLabel("\u5b9f\u65bd\u898f\u6a21\u3092\u5909\u66f4\u3059\u308b"), 120, footerY, 2, true, 10,
                            true);
                    InputHandler.addButtonRect(g, button[0], button[1], button[2], button[3]);
                }
            } else {
                // When the project limit is reached, start, merge and exchange buttons are greyed
                // but still registered as tappable.
                boolean limitReached = Town.hasEnoughType2();
                if (zone.hasFlag(4) && zone.state == 1) {
                    if (limitReached) {
                        g.setColor(128, 128, 128);
                    }
                    int[] button = drawButton(g, getLabel("\u5408\u4f75\u5148\u3092\u9078\u3076"), 120, footerY, 2, true, 10, true);
                    InputHandler.addButtonRect(g, button[0], button[1], button[2], button[3]);
                } else if (zone.hasFlag(8) && zone.state == 1) {
                    if (limitReached) {
                        g.setColor(128, 128, 128);
                    }
                    int[] button = drawButton(g, getLabel("\u4ea4\u6d41\u5148\u3092\u9078\u3076"), 120, footerY, 2, true, 10, true);
                    InputHandler.addButtonRect(g, button[0], button[1], button[2], button[3]);
                } else if (zone.state == 1) {
                    int cost = zone.incomeAt(scale);
                    if (!gameData.canAfford((long) cost)) {
                        g.setColor(128, 128, 128);
                    }
                    if (limitReached) {
                        g.setColor(128, 128, 128);
                    }
                    int[] button = drawButton(g, getLabel("\u4e8b\u696d\u3092\u59cb\u3081\u308b"), 120, footerY, 2, true, 10, true);
                    InputHandler.addButtonRect(g, button[0], button[1], button[2], button[3]);
                } else if (zone.state == 2) {
                    g.setColor(60, 100, 200);
                    // This gives the same integer percent as the list, padded to three characters,
                    // so 5 shows with padding to width 3 before the % sign.
                    int[] button = drawButtonFont(getFont("11,-5,"), g, formatLabelPadded("\u6e96\u5099\u4e2d...<0>%", padNumber(zone.elapsed * 100 / zone.subState, 3)), rect[9], footerY,
                            1, false, 10, false);
                    InputHandler.addButtonRect(g, button[0], button[1], button[2], button[3]);
                    int barX = rect[9] + 78 + 5;
                    Game.drawProgress(g, barX, footerY + 4, rect[7] - barX, 6, zone);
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
                    g.drawTextFont(getFont("11,,"), getLabel("\u7dcf\u4eba\u53e3"), dx, rowY);
                } else if (row == 1) {
                    g.drawTextFont(getFont("11,,"), getLabel("\u571f\u5730"), dx, rowY);
                } else {
                    Badge badge = gameData.badges[row - 2];
                    gameData.icons.drawIcon(g, dx - (!isPortrait() ? 5 : 0), rowY - 2, 54, badge.icon);
                    g.drawTextFont(getFont("10,-6,+2"), badge.name, dx + 20, rowY);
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
                        g.drawTextFontAligned(getFont("11,,"), text, valueX, rowY, 4);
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
                    g.drawTextFontAligned(getFont("11,,+1"), text, valueX, textY, 4);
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
                        int barWidth = MathUtil.scale(1, rect[7] - 10 - barX, 999, value, 0);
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
                int[] button = drawButton(g, getLabel("\u4e86\u89e3"), 120, footerY, 2, true, 10, true);
                InputHandler.addButtonRect(g, button[0], button[1], button[2], button[3]);
            }
        } else if (screenId != 65 && screenId != 66 && screenId != 95) {
            if (screenId == 67) {
                int[] rect = drawPanelWithIndex(g, 218, 186, getLabel("\u63b2\u8f09\u5e83\u544a\u306e\u4e00\u89a7"), 8, 24, 21, 4, selectedRow, modes.length);
                int dx = rect[9] + 10;
                int mode = modes[selectedRow];
                drawHeader(g, rect, itemIds.length, 6, 131072);
                int headerY = offsetBack(rect[6]);
                g.setColor(60, 100, 200);
                g.drawTextFont(getFont("10,,+1"), getLabel("\u63b2\u8f09\u53ef\u80fd\u306a\u5e83\u544a"), rect[9], headerY);
                if (mode == 0) {
                    gameData.icons.drawIconAligned(g, rect[7] - 65, headerY, 14, 3, 4);
                    g.drawTextFontAligned(getFont("10,,+1"), getLabel("\u8cbb\u7528"), rect[7] - 10, headerY, 4);
                } else if (mode == 1) {
                    gameData.icons.drawIconAligned(g, rect[7] - 65, headerY, 14, 3, 4);
                    g.drawTextFontAligned(getFont("10,,+1"), getLabel("\u5e83\u544a\u6599"), rect[7] - 10, headerY, 4);
                } else if (mode == 2) {
                    for (int i = 0; i < gameData.badges.length; i++) {
                        // Badge columns run right to left, 21 pixels apart. Every second one gets
                        // a shaded background.
                        Badge badge = gameData.badges[gameData.badges.length - 1 - i];
                        int columnX = rect[7] - 35 - i * 21;
                        gameData.icons.drawIconAligned(g, columnX, headerY - 2, 54, badge.icon, 4);
                        if (i % 2 == 1) {
                            g.setColor(230, 250, 255);
                            g.fillArea(columnX - 15 - 4, rect[6] + 1, columnX + 4, rect[8]);
                        }
                    }
                    g.setColor(60, 100, 200);
                    g.drawTextFontAligned(getFont("10,-5,+1"), getLabel("\u7a0e\u53ce "), rect[7] - 1, headerY, 4);
                }
                int rowY = rect[6] + 9;
                int index = scrollOffset;
                int cursorY = Integer.MAX_VALUE;
                int cursorX = Integer.MAX_VALUE;
                while (index < scrollOffset + 6 && index < itemIds.length) {
                    Advert advert;
                    // -99 marks the "remove advert" row
                    if (itemIds[index] == -99) {
                        advert = null;
                    } else {
                        advert = gameData.adverts[itemIds[index]];
                    }
                    // Compares by reference, so only the exact selected advert object is boxed.
                    // The -99 row's null never matches, because selectedAd must be non-null.
                    if (selectedAd != null && selectedAd == advert) {
                        int boxX = dx + 20;
                        g.setColor(255, 178, 40);
                        g.fillRect(boxX - 2, rowY - 2, rect[7] - 10 - (boxX - 1) + 3, 16.0F);
                        g.setColor(0, 255, 128);
                        g.drawRect(boxX - 2, rowY - 2, rect[7] - 10 - (boxX - 1) + 3, 16.0F);
                        gameData.icons.drawMark(g, rect[7] - 8, rowY, 48);
                    }
                    if (cursor2 == index) {
                        int highlightX;
                        if (advert != null) {
                            highlightX = dx + 20;
                        } else {
                            highlightX = dx;
                        }
                        g.setPackedColor(Game.cursorColor);
                        highlightX--;
                        g.fillArea(highlightX, rowY - 1, rect[7] - 10 + 1, rowY + 12 + 1);
                        cursorY = rowY;
                        cursorX = dx;
                    }
                    InputHandler.addButton(g, 11, dx + 20 - 2, rowY - 2, rect[7] - 10 - (dx + 20 - 1) + 3, 16, 0x20000 | index);
                    int textColor;
                    if (cursor2 == index) {
                        textColor = Game.selectedTextColor;
                    } else {
                        textColor = Game.textColor;
                    }
                    if (advert == null) {
                        g.setPackedColor(textColor);
                        g.drawTextFontAligned(getFont("10,,+1"), getLabel("[\u5e83\u544a\u3092\u5916\u3059]"), 120.0F, rowY, 2);
                    } else {
                        if (mode == 0) {
                            gameData.drawAdvertIcon(g, dx, rowY - 1, advert);
                            g.setPackedColor(textColor);
                            g.drawTextFont(getFont("10,,+1"), advert.name, dx + 20, rowY);
                            gameData.drawRank(g, rect[7] - 75, rowY, advert.rank, 2);
                            if (selectedAd != advert) {
                                if (!gameData.hasFunds((long) advert.cost)) {
                                    g.setColor(255, 0, 0);
                                }
                                g.drawTextFontAligned(getFont("10,,+1"), formatMoney((long) advert.cost), rect[7] - 10, rowY, 4);
                            } else {
                                g.drawTextAligned("----", rect[7] - 10, rowY, 4);
                            }
                        } else if (mode == 1) {
                            gameData.drawAdvertIcon(g, dx, rowY - 1, advert);
                            g.setPackedColor(textColor);
                            g.drawTextFont(getFont("10,-2,+1"), advert.client, dx + 20, rowY);
                            gameData.drawRank(g, rect[7] - 128 + (advert.isComplete() ? 10 : 0), rowY, advert.rank, 2);
                            // The inner isComplete check can never be true here, so only the
                            // progress gauge is drawn.
                            if (!advert.isComplete()) {
                                int gaugeX = rect[7] - 128 + 8;
                                if (advert.isComplete()) {
                                    gameData.drawGauge(g, gaugeX, rowY, rect[7] - 65 - gaugeX, 100, 100, 2);
                                } else {
                                    gameData.drawGauge(g, gaugeX, rowY, rect[7] - 65 - gaugeX, advert.progress, advert.progressMax(), 3);
                                }
                            }
                            g.setColor(0, 0, 255);
                            g.drawTextFontAligned(getFont("10,,+1"), "+" + formatMoney((long) advert.income()), rect[7] - 10, rowY, 4);
                        } else if (mode == 2) {
                            gameData.drawAdvertBadge(g, dx, rowY - 1, advert, true);
                            for (int i = 0; i < gameData.badges.length; i++) {
                                Badge badge = gameData.badges[gameData.badges.length - 1 - i];
                                if (advert.effectFor(badge.recordId) != -1) {
                                    int columnX = rect[7] - 35 - i * 21;
                                    gameData.icons.drawIconAligned(g, columnX, rowY, 72, advert.effectFor(badge.recordId), 4);
                                }
                            }
                            if (advert.taxEffect() != -1) {
                                gameData.icons.drawIconAligned(g, rect[7] - 5, rowY, 72, advert.taxEffect(), 4);
                            }
                        }
                        if (advert.isNew) {
                            gameData.icons.drawMark(g, dx - 6, rowY - 2, 19);
                            changedFlags[advert.recordId] = true;
                        }
                    }
                    index++;
                    rowY += 19;
                }
                Advert current = null;
                // The cursor row is read outside the visible loop, so cursor2 must stay within
                // itemIds. The -99 remove row is negative and leaves current null.
                if (itemIds[cursor2] >= 0) {
                    current = gameData.adverts[itemIds[cursor2]];
                }
                if (mode == 2) {
                    g.setPackedColor(Game.lineColor);
                    g.drawLine(rect[7] - 28, rect[6] + 1, rect[7] - 28, rowY - 1);
                }
                if (cursorX != Integer.MAX_VALUE) {
                    gameData.icons.animations[4].draw(g, cursorX - 12, cursorY + 6, gameData.icons.tick);
                }
                int footerY = offsetForward(rect[8]);
                g.setColor(60, 100, 200);
                drawItemSummary(g, rect[9], footerY, current, null);
                if (mode == 0) {
                    g.setColor(60, 100, 200);
                    g.drawTextFontAligned(getFont("10,,+1"), getLabel("\u5e83\u544a\u6599"), rect[7] - 50, footerY, 4);
                    if (current != null) {
                        g.setColor(0, 0, 255);
                        g.drawTextFontAligned(getFont("10,,+1"), "+" + formatMoney((long) current.income()), rect[7], footerY, 4);
                    }
                } else if (mode != 0 && selectedAd != current) {
                    g.setColor(60, 100, 200);
                    g.drawTextFontAligned(getFont("10,,+1"), getLabel("\u8cbb\u7528"), rect[7] - 50, footerY, 4);
                    if (current != null) {
                        g.setColor(30, 30, 30);
                        if (!gameData.hasFunds((long) current.cost)) {
                            g.setColor(255, 0, 0);
                        }
                        g.drawTextFontAligned(getFont("10,,+1"), formatMoney((long) current.cost), rect[7], footerY, 4);
                    }
                }
            } else if (screenId == 68) {
                int[] rect = drawPanelWithIndex(g, 218, 186, getLabel("\u9023\u8f09\u8a18\u4e8b\u306e\u4e00\u89a7"), 8, 24, 21, 4, selectedRow, modes.length);
                int dx = rect[9] + 10;
                int mode = modes[selectedRow];
                drawHeader(g, rect, itemIds.length, 5, 131072);
                int headerY = offsetBack(rect[6]);
                g.setColor(60, 100, 200);
                g.drawTextFont(getFont("11,,"), getLabel("\u63b2\u8f09\u53ef\u80fd\u306a\u9023\u8f09"), rect[9], headerY);
                if (mode == 0) {
                    gameData.icons.drawIconAligned(g, rect[7] - 63, headerY + 4, 14, 4, 2);
                    g.drawTextFontAligned(getFont("11,,"), getLabel("\u8cbb\u7528"), rect[7] - 10, headerY, 4);
                } else if (mode == 1) {
                    gameData.icons.drawIconAligned(g, rect[7] - 63, headerY + 4, 14, 4, 2);
                    g.drawTextFontAligned(getFont("10,+11,+1"), getLabel("\u539f\u7a3f\u6599"), rect[7] - 10, headerY, 4);
                }
                int rowY = rect[6] + 9;
                int index = scrollOffset;
                int cursorY = Integer.MAX_VALUE;
                int cursorX = Integer.MAX_VALUE;
                // The serial list shows five rows per page, against six for adverts.
                while (index < scrollOffset + 5 && index < itemIds.length) {
                    Serial serial;
                    // -99 marks the "remove serial" row
                    if (itemIds[index] == -99) {
                        serial = null;
                    } else {
                        serial = gameData.serials[itemIds[index]];
                    }
                    if (selectedSerial != null && selectedSerial == serial) {
                        int boxX = dx + 20;
                        g.setColor(255, 178, 40);
                        g.fillRect(boxX - 2, rowY - 2, rect[7] - 10 - (boxX - 1) + 3, 16.0F);
                        g.setColor(0, 255, 128);
                        g.drawRect(boxX - 2, rowY - 2, rect[7] - 10 - (boxX - 1) + 3, 16.0F);
                        gameData.icons.drawMark(g, rect[7] - 8, rowY, 48);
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
                        g.setPackedColor(Game.cursorColor);
                        highlightX--;
                        g.fillArea(highlightX, rowY - 1, rect[7] - 10 + 1, rowY + 12 + 1);
                        cursorY = rowY;
                        cursorX = dx;
                    }
                    InputHandler.addButton(g, 11, dx + 20 - 2, rowY - 2, rect[7] - 10 - (dx + 20 - 1) + 3, 16, 0x20000 | index);
                    int textColor;
                    if (cursor2 == index) {
                        textColor = Game.selectedTextColor;
                    } else {
                        textColor = Game.textColor;
                    }
                    if (serial == null) {
                        g.setPackedColor(textColor);
                        g.drawTextFontAligned(getFont("10,,+1"), getLabel("[\u9023\u8f09\u3092\u5916\u3059]"), 120.0F, rowY, 2);
                    } else {
                        gameData.drawSerialIcon(g, dx, rowY - 1, serial.recordId);
                        g.setPackedColor(textColor);
                        g.drawTextFont(getFont("10,,+1"), serial.name, dx + 20, rowY);
                        if (mode == 0) {
                            gameData.icons.drawIconAligned(g, rect[7] - 63, rowY, 23, serial.level, 2);
                            if (serial != selectedSerial) {
                                if (!gameData.hasFunds((long) serial.cost)) {
                                    g.setColor(255, 0, 0);
                                }
                                g.drawTextFontAligned(getFont("10,,+1"), formatMoney((long) serial.cost), rect[7] - 10, rowY, 4);
                            } else {
                                g.drawTextAligned("----", rect[7] - 10, rowY, 4);
                            }
                        } else if (mode == 1) {
                            gameData.icons.drawIconAligned(g, rect[7] - 63, rowY, 23, serial.level, 2);
                            g.drawTextFontAligned(getFont("10,,+1"), formatMoney((long) serial.fee()), rect[7] - 10, rowY, 4);
                        }
                        if (serial.isNew) {
                            gameData.icons.drawMark(g, dx - 6, rowY - 2, 19);
                            changedFlags[serial.recordId] = true;
                        }
                    }
                    index++;
                    rowY += 19;
                }
                Serial current;
                // As in the advert list, a negative id (the -99 remove row) leaves current null,
                // and both the caption and the stats footer then skip.
                if (itemIds[cursor2] >= 0) {
                    current = gameData.serials[itemIds[cursor2]];
                } else {
                    current = null;
                }
                int lineY = rect[8] - 20;
                g.setPackedColor(Game.lineColor);
                g.drawLine(rect[9], lineY, rect[7] - 1, lineY);
                int captionY = lineY + 4;
                if (current != null) {
                    g.setColor(60, 100, 200);
                    g.drawRichText(getFont("11,,"), current.description, 120.0F, captionY, 2);
                }
                if (cursorX != Integer.MAX_VALUE) {
                    gameData.icons.animations[4].draw(g, cursorX - 12, cursorY + 6, gameData.icons.tick);
                }
                int footerY = offsetForward(rect[8]);
                g.setColor(60, 100, 200);
                drawItemSummary(g, rect[9], footerY, null, current);
                if (current != null) {
                    int[] stats = current.stats();
                    if (stats.length > 0) {
                        g.setColor(60, 100, 200);
                        g.drawTextFontAligned(getFont("11,,"), Serial.statLabels[stats[0]], rect[7] - 30, footerY, 4);
                        g.setColor(30, 30, 30);
                        g.drawTextFontAligned(getFont("11,,"), current.statText(), rect[7], footerY, 4);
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
            Neighbor selected = gameData.neighbors[itemIds[selectedRow]];
            int rowY = rect[6] + 15;
            int dx = rect[9] + 10;
            int imageY = rowY - 2;
            int imageWidth = 120 - dx;
            g.setClip(dx, imageY - 3, imageWidth, 18.0F);
            int[] region = gameData.sprites.regions[12].find(selected.imageName, 0);
            // The image offset moves across its spare width as scroll goes from 0 to 2.
            int srcX = MathUtil.scale(0, region[4] - imageWidth, 2, selected.scroll, 0);
            g.drawRegion(gameData.sprites.images[region[1]], dx, imageY, srcX, region[3], imageWidth, region[5]);
            g.resetClip();
            if (gameData.profile.values[8] == 1) {
                g.setColor(255, 255, 255);
                g.drawTextFontOutlined(getFont("11,,"), selected.name, (120 - dx) / 2 + dx, imageY + 2, Graphics.rgb(30, 60, 100), 2);
            } else {
                g.setBlend(1, 128, 128);
                g.setColor(255, 255, 255);
                g.fillRect(dx, imageY, imageWidth, region[5]);
                g.resetBlend();
                g.setColor(0, 0, 0);
                g.drawTextFontAligned(getFont("11,,"), selected.name, (120 - dx) / 2 + dx, imageY + 2, 2);
            }
            if (selected.isNew) {
                gameData.icons.drawMark(g, dx - 6, imageY - 5, 19);
                changedFlags[selected.recordId] = true;
            }
            int populationY = rowY + 18;
            g.setColor(60, 100, 200);
            g.drawTextFont(getFont("10,-7,+1"), getLabel("\u4eba\u53e3"), dx, populationY);
            g.setColor(30, 30, 30);
            g.drawTextFontAligned(getFont("10,+6,+1"), formatLabelPadded("<0>\u4eba", formatWithCommas((long) selected.population)), 120.0F, populationY, 4);
            int friendY = populationY + 18;
            if (screenId == 95 && selected.state == 2) {
                g.setColor(200, 100, 60);
                g.drawTextFontAligned(getFont("10,,+1"), getLabel("\u5408\u4f75\u6e08\u307f"), (120 - dx) / 2 + dx, friendY, 2);
                g.drawRect((120 - dx) / 2 + dx - 24 - 3, friendY - 2, 54.0F, 16.0F);
            } else {
                g.setColor(60, 100, 200);
                g.drawTextFont(getFont("9,-7,+1"), getLabel("\u89aa\u4ea4"), dx, friendY);
                int gaugeX = dx + 24 + 5;
                gameData.drawGauge(g, gaugeX + (!isPortrait() ? 6 : 0), friendY, 96 - gaugeX, selected.friendship, 100, 0);
                g.setColor(30, 30, 30);
                // Multiplying by 100 and dividing by 100 leaves friendship unchanged, so it must
                // already be a 0..100 value.
                g.drawTextFontAligned(getFont("10,+6,+1"), selected.friendship * 100 / 100 + "%", 120.0F, friendY, 4);
            }
            int costY = friendY + 18;
            if (screenId == 65) {
                g.setColor(60, 100, 200);
                g.drawTextFont(getFont("10,-7,+1"), getLabel("\u7dad\u6301\u8cbb"), dx, costY);
                g.setColor(30, 30, 30);
                if (!isPortrait()) {
                    g.drawTextFontAligned(getFont("10,,+1"), formatMoney((long) selected.upkeep), 120.0F, costY, 4);
                } else {
                    g.drawTextAligned(formatCompactNumber((long) selected.upkeep), 120.0F, costY, 4);
                }
            } else {
                g.setColor(60, 100, 200);
                g.drawTextFont(getFont("10,-7,+1"), getLabel("\u571f\u5730"), dx, costY);
                g.setColor(30, 30, 30);
                g.drawTextFontAligned(getFont("10,+6,+1"), formatLabel("<0>\uff8f\uff7d", selected.land), 120.0F, costY, 4);
            }
            int industry = 0;
            // Industries are drawn against badges by position, so a neighbour cannot list more
            // industries than there are badges.
            while (industry < selected.industries.length) {
                Badge badge = gameData.badges[industry];
                gameData.icons.drawIcon(g, 130.0F, rowY - 2, 54, badge.icon);
                g.setColor(60, 100, 200);
                g.drawTextFont(getFont("10,-3,+1"), badge.name, 150.0F, rowY);
                g.setColor(30, 30, 30);
                // three stars, filled up to the industry's level
                for (int star = 0; star < 3; star++) {
                    int starX = rect[7] - 6 - (2 - star) * 12;
                    gameData.icons.drawIconAligned(g, (!isPortrait() ? 3 : 0) + starX, rowY - 1, 68, 0, 4);
                    if (star < selected.industries[industry][0]) {
                        gameData.icons.drawIconAligned(g, (!isPortrait() ? 3 : 0) + starX, rowY - 1, 68, 2, 4);
                    }
                }
                industry++;
                rowY += 18;
            }
            int descY = rect[8] - 35;
            TextBox.drawTextWithFont(getFont("11,,"), g, selected.description, rect[9] + 5, descY, rect[10] - 10, 28.0F, Graphics.rgb(60, 100, 200), 4, 34);
            int footerY = offsetForward(rect[8]);
            if (screenId == 95) {
                int mergedCount = 0;
                // Counts merged towns among the listed neighbours only, not all neighbours.
                for (int i = 0; i < itemIds.length; i++) {
                    Neighbor other = gameData.neighbors[itemIds[i]];
                    if (other.state == 2) {
                        mergedCount++;
                    }
                }
                if (selected == Town.exchangePartner()) {
                    g.setColor(30, 30, 30);
                    g.drawTextAligned(getLabel("\u3053\u306e\u753a\u3068\u6587\u5316\u4ea4\u6d41\u3092\u3057\u3066\u3044\u307e\u3059"),
                            120.0F, footerY, 2);
                } else if (mergedCount == 0) {
                    g.setColor(60, 100, 200);
                    g.drawTextAligned(getLabel("\u4ea4\u6d41\u4e8b\u696d\u3067\u89aa\u4ea4\u3092\u6df1\u3081\u307e\u3057\u3087\u3046"),
                            120.0F, footerY, 2);
                } else {
                    g.setColor(30, 30, 30);
                    g.drawTextAligned(formatLabel("\u73fe\u5728 <0>\u3064\u306e\u753a\u3068\u5408\u4f75\u6e08\u307f\u3067\u3059", mergedCount), 120.0F,
                            footerY, 2);
                }
            } else {
                g.setColor(60, 100, 200);
                g.drawTextFont(getFont("11,,"), getLabel("\u5b9f\u65bd\u8cbb\u7528"), rect[9] + 5, footerY);
                int cost = selected.exchangeCost();
                // Screen 66 (merge) uses the fixed mergeCost. Screen 65 uses exchangeCost().
                if (screenId == 66) {
                    cost = selected.mergeCost;
                }
                g.setColor(30, 30, 30);
                if (!gameData.canAfford((long) cost)) {
                    g.setColor(255, 0, 0);
                }
                if (!isPortrait()) {
                    g.drawTextFontAligned(getFont("11,-20,"), formatMoney((long) cost), 140.0F, footerY, 4);
                } else {
                    g.drawTextAligned(formatCompactNumber((long) cost), 140.0F, footerY, 4);
                }
                g.setColor(0, 0, 0);
                if (screenId == 65) {
                    int[] button = drawButtonFont(getFont("11,,"), g, getLabel("\u4ea4\u6d41\u958b\u59cb"), rect[7] - 15, footerY, 4, true, 5, true);
                    InputHandler.addButtonRect(g, button[0], button[1], button[2], button[3]);
                } else {
                    int[] button = drawButtonFont(getFont("11,,"), g, getLabel("\u5408\u4f75\u3059\u308b"), rect[7] - 15, footerY, 4, true, 5, true);
                    InputHandler.addButtonRect(g, button[0], button[1], button[2], button[3]);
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
        subCursor = 0;
        cursor2 = 0;
        title3 = title;
        // An empty choice string falls back to a single localized label, so choiceLabels is never
        // left without an entry.
        if (choices.length() == 0) {
            choices = Localizer.localize("\u4e86\u89e3");
        }
        if (!Localizer.isPrimary()) {
            choiceLabels = StringUtil.split(Localizer.localize("\u53d7\u3051\u308b\t\u65ad\u308b"), "\t", true);
        }
        // choices are tab separated
        choiceLabels = StringUtil.split(choices, "\t", true);
    }
}
