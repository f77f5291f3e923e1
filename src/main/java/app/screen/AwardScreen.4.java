package app.screen;

import app.Game;
import app.MathUtils;
import app.game.CityFacility;
import app.game.Mission;
import app.game.Stage;
import java.util.Vector;
import ralrarex.android.gesture.RegionStyle;
import ralrarex.android.motion.Interpolator;
import ralrarex.android.ui.FontStyle;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.Lang;
import map.Magazine;
import app.viewer.InputHandler;

public final class AwardScreen extends BaseScene implements Runnable {

    public static int cameraX = 0;
    public int budget;
    private int[] animState2 = new int[5];
    private int animStep;
    private int mode;
    private int titleTimer;
    public boolean enabled;
    public int mode2;
    private int bannerY;
    private int[][] gridCells;
    private int[][] bucketCounts;
    private int hoverIndex;
    private int labelTimer;
    private int phase2;
    public int frame;
    public String title2;
    public String nextKey;
    public InputHandler input;
    private Vector markers;
    private TextBox labelView;
    private String hint;

    private void drawList(Graphics graphics) {
        boolean hasPlayer = this.gameData.record.ints[8] == 1;
        int[] animArr = this.gameData.record.ints;
        int oldBudget = this.budget;
        int[] list = this.getChoices();
        int n = this.gameData.record.ints[26];
        Game.clamp(n, 0, list.length - 1);
        // Keep budget between 0 and (rows − 1) × 100. With 3 rows it runs from 0 to 200, so the
        // list can never scroll past its last row.
        this.budget = Game.clamp(this.budget, 0, (list.length - 1) * 100);
        int listTop = ScreenInfo.getHeight() - 44;
        if (this.input.isPressed(25) && !this.enabled) {
            this.gameData.uiSprites.draw(graphics, 0.0F, listTop, 6, 1);
        } else {
            this.gameData.uiSprites.draw(graphics, 0.0F, listTop, 6, 0);
        }
        // rows scroll in steps of 44 pixels, budget holds the offset in hundredths of a row
        int childIdx = listTop - this.budget * 44 / 100;
        // Clip to the single 44-pixel strip so rows that are only partly scrolled into view are
        // cut at its edges.
        graphics.setClip(0.0F, listTop, ScreenInfo.getWidth(), 44.0F);
        int i = 0;
        while (i < list.length) {
            int pageIdx = list[i];
            // Only rows that overlap the strip are drawn. The others still advance childIdx by 44
            // at the bottom of the loop.
            if (listTop + 44 <= childIdx) {
                // row lies below the visible strip
            } else if (childIdx + 44 < listTop) {
                // row lies above the visible strip
            } else {
                // y is one pixel below the top of the row.
                int y = childIdx + 1;
                if (pageIdx == 0) {
                    int localY = childIdx + 8;
                    graphics.setColor(60, 100, 200);
                    String label = Lang.text("年間販売");
                    graphics.drawString(FontStyle.parse("10,,+1"), label, 5.0F, localY);
                    graphics.setColor(30, 30, 30);
                    graphics.drawString(FontStyle.parse("10,+34,+1"), formatWithCommas(this.gameData.record.longs[4]), 123 - (Lang.isJapanese() ? 0 : 28), localY, 4);
                    if (!Lang.isJapanese()) {
                        graphics.drawString("", 135.0F, localY, 4);
                    } else {
                        graphics.setColor(30, 30, 30);
                        label = Lang.text("部");
                        graphics.drawString(FontStyle.parse("10,,+1"), label, 135.0F, localY, 4);
                    }
                    int profitY = localY + 18;
                    graphics.setColor(60, 100, 200);
                    label = Lang.text("年間利益");
                    graphics.drawString(FontStyle.parse("10,,+1"), label, 5.0F, profitY);
                    graphics.setColor(30, 30, 30);
                    // A negative yearly profit is shown in red.
                    if (this.gameData.record.longs[3] < 0L) {
                        graphics.setColor(255, 0, 0);
                    }
                    graphics.drawString(FontStyle.parse("10,,+1"), BaseScene.formatTenThousand(this.gameData.record.longs[3], true), 135.0F, profitY, 4);
                    graphics.setColor(128, 128, 128);
                    float lx = 140;
                    float ly = childIdx + 5;
                    float ax = 140.0F;
                    float ay = (float) (childIdx + 44 - 5);
                    graphics.drawLine(lx, ly, ax, ay);
                    if (this.gameData.isProducingMagazine()) {
                        Magazine mag = this.gameData.currentMagazine;
                        graphics.setColor(60, 100, 200);
                        label = Lang.text("雑誌制作中 ");
                        graphics.drawString(FontStyle.parse("10,,+1"), label, 145.0F, localY);
                        if (mag.phase == 1) {
                            graphics.setColor(30, 30, 30);
                            // bonusB is a divisor here and must not be zero. The percentage is
                            // clamped to 0..100.
                            graphics.drawString(FontStyle.parse("10,-3,+1"), Game.clamp(mag.bonusA * 100 / mag.bonusB, 0, 100) + "%", 232.0F, localY, 4);
                        }
                        localY += 18;
                        if (mag.phase == 1) {
                            this.gameData.drawProgressBar(graphics, 145, localY, 87, mag.bonusA, mag.bonusB, 0);
                        } else if (mag.phase == 2) {
                            graphics.setColor(30, 30, 30);
                            label = Lang.text("校正");
                            graphics.drawString(FontStyle.parse("10,,+1"), label, 145.0F, localY);
                            this.gameData.iconSprites.drawAligned(graphics, 202.0F, localY - 3, 13, Magazine.categoryValues[3], 4);
                            this.gameData.drawNumber(graphics, 66, (long) mag.scores[3], 232, localY, 0, 4);
                        }
                    } else if (this.gameData.explorationState != 0) {
                        Stage stage = this.gameData.stages[this.gameData.stageIndex];
                        graphics.setColor(60, 100, 200);
                        label = Lang.text("探検中");
                        graphics.drawString(FontStyle.parse("10,,+1"), label, 145.0F, localY);
                        if (Lang.isJapanese()) {
                            graphics.setColor(30, 30, 30);
                            graphics.drawString(FontStyle.parse("10,,+1"), stage.getStageName(this.gameData.areaIndex), 232.0F, localY, 4);
                        }
                        localY += 18;
                        if (this.gameData.explorationState == 1) {
                            graphics.setColor(30, 30, 30);
                            label = Lang.text("参加者");
                            graphics.drawString(FontStyle.parse("10,,+1"), label, 145.0F, localY);
                            // Members are drawn from the last entry to the first, right to left in
                            // 14-pixel steps. The last member lands at x = 225, the one before it
                            // at 211, and so on.
                            for (int j = 0; j < this.gameData.explorationMembers.length; j++) {
                                int memberId = this.gameData.explorationMembers[this.gameData.explorationMembers.length - 1 - j][0];
                                this.gameData.drawSprite(graphics, 145 + 80 - j * 14, localY + 12, 1, 0, memberId);
                            }
                        } else {
                            this.gameData.drawProgressBar(graphics, 145, localY, 87, this.gameData.explorationProgress, stage.getRequiredProgress(this.gameData.areaIndex), 0);
                        }
                    } else {
                        graphics.setColor(30, 30, 30);
                        label = Lang.text("新規制作なし");
                        graphics.drawString(FontStyle.parse("10,,+1"), label, 188.0F, localY + 9, 2);
                    }
                } else if (pageIdx >= 100) {
                    // Row codes of 100 and above select a magazine by pageIdx % 100. Code 103
                    // shows element 3, so only indexes below 100 can be reached this way.
                    Magazine issue = (Magazine) this.gameData.magazines.elementAt(pageIdx % 100);
                    if (issue.type == 3) {
                        this.drawIssueCover(graphics, y, issue);
                        // Both values are offset and floored at 0. cX divides readPos below, so it
                        // must be above zero here.
                        int highA = Game.max(issue.periodStart - 25, 0);
                        int cX = Game.max(issue.periodEnd - 25 - 45, 0);
                        int j = childIdx + 8;
                        if (!Lang.isJapanese()) {
                            TextBox.drawFitted(graphics, issue.getLabel(), 77.0F, j, 160.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 33);
                        } else {
                            graphics.setColor(30, 30, 30);
                            graphics.drawString(FontStyle.parse("11,,"), issue.getLabel(), 77.0F, j);
                        }
                        j += 18;
                        graphics.setColor(30, 30, 30);
                        int readPos = highA * 100 / cX;
                        // The printed percentage never exceeds 100, even when highA passes cX.
                        String msg = formatLabel("印刷 <0>%", Game.min(readPos, 100));
                        graphics.drawString(FontStyle.parse("11,,"), msg, 77.0F, j);
                        this.gameData.drawProgressBar(graphics, 150, j, 74, highA, cX, 0);
                    } else if (issue.type == 4 || issue.type == 5 || issue.type == 6) {
                        int textY = childIdx + 8;
                        int valueY = textY + 18;
                        this.gameData.drawMagazineIcon(graphics, 6, textY - 2, issue.authorIndex);
                        graphics.setColor(60, 100, 200);
                        graphics.drawString(issue.getIssueLabel(), 78.0F, textY, 4);
                        graphics.setColor(30, 30, 30);
                        String label = Lang.text("部");
                        graphics.drawString(FontStyle.parse("10,+3,+1"), label, 78.0F, valueY, 4);
                        if (issue.type == 4) {
                            graphics.drawString(FontStyle.parse("11,-25,"), "------", 66.0F, valueY, 4);
                        }
                        if (issue.type != 4) {
                            graphics.setColor(30, 30, 30);
                            graphics.drawString(FontStyle.parse("10,-18,+1"), formatWithCommas((long) issue.printRun), 66.0F, valueY, 4);
                        }
                        this.gameData.iconSprites.drawAligned(graphics, 115.0F, textY + 2, 77, 0, 4);
                        graphics.setColor(60, 100, 200);
                        if (issue.type == 6) {
                            graphics.setColor(60, 100, 200);
                            graphics.drawString(FontStyle.parse("11,,"), Lang.text("終了"), 113.0F, valueY, 4);
                        } else if (issue.limitValue == -1) {
                            this.gameData.iconSprites.drawAligned(graphics, 113.0F, valueY + 1, 77, 1, 4);
                            graphics.drawString("--", 103.0F, valueY, 4);
                        } else if (issue.limitValue == 100) {
                            graphics.drawString(FontStyle.parse("11,,"), Lang.text("圏外"), 113.0F, valueY, 4);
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
                        // A NaN scale is reset to 0.02 pixels per unit before it is fitted to the
                        // samples.
                        if (Float.isNaN(issue.ratio)) {
                            issue.ratio = 0.02F;
                        }
                        // shrink the vertical scale until every finished sample fits the graph
                        int j = 0;
                        while (j < issue.lowB) {
                            // The first column has 27.75 pixels of graph height and the others
                            // have 37. A sample of 3700 in a later column gives a scale of 0.01.
                            // The smallest scale wins, so the tallest finished sample fits.
                            float scale = j == 0 ? 27.75F / (float) issue.sampleTimes[j] : 37.0F / (float) issue.sampleTimes[j];
                            if (scale < issue.ratio) {
                                issue.ratio = scale;
                            }
                            j++;
                        }
                        // highB becomes the value at the graph's bottom edge. When a sample is
                        // taller than the visible span, the baseline rises by the excess. Later
                        // columns overwrite earlier ones.
                        if (issue.sampleTimes != null) {
                            for (j = 0; j < issue.sampleTimes.length; j++) {
                                if (issue.sampleTimes[j] > 0) {
                                    int visibleSpan = j == 0 ? (int) (27.75F / issue.ratio + 0.1F) : (int) (37.0F / issue.ratio + 0.1F);
                                    if (issue.sampleTimes[j] - visibleSpan >= 0) {
                                        issue.highB = issue.sampleTimes[j] - visibleSpan;
                                    }
                                }
                            }
                        }
                        graphics.pushClip(0.0F, (float) graphTop, 240.0F, 37.0F);
                        j = issue.highB;
                        // interval is the number of units covered by one pixel row. A ratio of
                        // 0.02 gives 50.
                        int interval = (int) (1.0F / issue.ratio + 0.1F);
                        int highB = j;
                        // grid spacing rounded up to a whole thousand
                        int gridStep = (int) (8.0F / issue.ratio + 0.1F + 1000.0F - 1.0F) / 1000 * 1000;
                        int previous = j;
                        int lineY = graphBottom - 1;
                        // Walk the pixel rows from bottom to top. A grid line is drawn wherever
                        // the running value crosses a gridStep boundary since the previous row.
                        while (lineY >= graphTop) {
                            highB += interval;
                            int grid = highB / gridStep * gridStep;
                            j = previous / gridStep * gridStep;
                            if (j != grid) {
                                // Multiples of 10000 take precedence and get a 2-pixel line.
                                // Multiples of 5000 and then of 1000 get 1-pixel lines in other
                                // colours.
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
                                        if (issue.lowB == 0) {
                                            // Labels show the value in thousands. When lowB is 1,
                                            // the label x moves from next to the number toward 229
                                            // as highA advances.
                                            this.gameData.drawLabeledNumber(graphics, 27, "", highB / 1000, ":", 133, lineY + 4, 0, 64);
                                        } else {
                                            int labelX = 229;
                                            if (issue.lowB == 1) {
                                                labelX = Interpolator.interpolate(MathUtils.digitCount((long) (highB / 1000)) * 5 + 5 + 133, 229, 6, issue.highA + 1, 80);
                                            }
                                            this.gameData.drawLabeledNumber(graphics, 27, "", highB / 1000, ":", labelX, lineY + 4, 0, 68);
                                        }
                                    }
                                }
                            }
                            --lineY;
                            previous = highB;
                        }
                        graphics.popClip();
                        if (issue.sampleTimes != null) {
                            int barX = 123;
                            int sample = 0;
                            while (sample < issue.sampleTimes.length) {
                                // Only columns up to lowB are drawn. Column lowB is the current
                                // one and is drawn blue; earlier columns are green.
                                if (issue.lowB >= sample) {
                                    // Adding 1/ratio − 1 before scaling rounds the height up. With
                                    // ratio 0.02, a value 1 above highB gives (1 + 49) × 0.02 = 1
                                    // pixel, so any positive amount shows.
                                    int boxHeight = (int) ((issue.sampleTimes[sample] - issue.highB + 1.0F / issue.ratio - 1.0F) * issue.ratio + 0.001F);
                                    float width = 0.02F + (issue.ratio - 0.02F) / 10.0F;
                                    // Bar width grows with the scale and is clamped to 3..8
                                    // pixels. Ratio 0.02 gives 8; ratio 0.001 gives width 0.0181,
                                    // or 7 pixels.
                                    int w = (int) (width / 0.02F * 8.0F + 0.1F);
                                    w = Game.clamp(w, 3, 8);
                                    // Each bar is centred in an 8-pixel slot. Slots are 9 pixels
                                    // apart.
                                    int barLeft = barX + (8 - w) / 2;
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
                    Magazine mag = this.gameData.currentMagazine;
                    this.gameData.uiSprites.draw(graphics, 1.0F, y + 1, 20);
                    if (mag.phase == 1) {
                        this.gameData.drawLabeledNumber(graphics, 57, "", mag.bonusA * 100 / mag.bonusB, ":", 33, childIdx + 26, 0, 4);
                    } else {
                        this.gameData.iconSprites.drawAligned(graphics, 21.0F, childIdx + 26, 58, 0, 2);
                    }
                    int rowTop = childIdx + 8;
                    int j = 0;

                    // one column per weighted category, followed by the proofreading score
                    while (j < Magazine.weightIndices.length + 1) {
                        // Columns past the weighted categories use category 3, giving
                        // weightIndices.length + 1 columns in total.
                        int wcIdx = j < Magazine.weightIndices.length ? Magazine.weightIndices[j] : 3;
                        int[] arr = this.gameData.layoutColumn(45, 227, 6, j, 4);
                        this.gameData.iconSprites.draw(graphics, arr[0] - 1, rowTop - 3, 13, Magazine.categoryValues[wcIdx]);
                        // A non-zero change flag lifts the value by up to 4 pixels through a
                        // 10-step animation.
                        int valueY = mag.changedFlags[0][wcIdx] != 0 ? MathUtils.animateOffset(rowTop, rowTop - 4, 10, mag.changedFlags[0][wcIdx]) : rowTop;
                        this.gameData.drawNumber(graphics, wcIdx == 3 ? 66 : 64, (long) mag.scores[wcIdx], arr[1], valueY, 4);
                        ++j;
                    }
                    int gaugeY = rowTop + 18;
                    this.gameData.iconSprites.draw(graphics, 45.0F, gaugeY - 1, 92);
                    j = 0;
                    while (j < 3) {
                        int[] arr2 = this.gameData.layoutColumn(45, 227, 6, j + 1, 4);
                        this.gameData.iconSprites.draw(graphics, arr2[0], gaugeY - 1, 93, 0);
                        // A gauge is drawn only when layout is set and the page entry exists and
                        // is not −1.
                        if (mag.layout != 0 && j < mag.pageStats.length && mag.pageStats[j][0] != -1) {
                            int stageIdx = mag.pageStats[j][0];
                            int charId = mag.pageStats[j][1];
                            CityFacility fac = this.gameData.facilities[stageIdx];
                            this.gameData.drawFacility(graphics, arr2[0] + 2, gaugeY + 1, fac, false, false);
                            int max = fac.capacityAt();
                            // Fill is scaled to 29 pixels and capped below 30 until capacity is
                            // reached. At capacity it is a full 30. For example, 5 of 10 gives 14.
                            int filled = charId * 29 / max;
                            int charLimitPx = 30;
                            int fill = Game.min(filled, charLimitPx - 1);
                            if (charId >= fac.capacityAt()) {
                                fill = charLimitPx;
                            }
                            Game.drawClipped(graphics, this.gameData.iconSprites, arr2[0] + 16, gaugeY - 1, 93, 1, fill);
                            // sweeping highlight across the gauge
                            if (hasPlayer && this.frame % 160 > 80) {
                                // In the second half of each 160-frame cycle, the highlight moves
                                // 2 pixels per frame from 0 to 158. It is drawn only while it
                                // stays inside the filled part.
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
                                ty = MathUtils.animateOffset(ty, ty - 4, 10, mag.changedFlags[1][j]);
                            }
                            this.gameData.drawNumber(graphics, 85, (long) charId, arr2[1], ty, 0, 4);
                        }
                        ++j;
                    }
                } else if (pageIdx == 3) {
                    this.drawMap(graphics, y);
                }
            }
            ++i;
            childIdx += 44;
        }
        graphics.resetClip();
        if (this.mode2 == 0) {
            int barTop = listTop + 4;
            int barHeight = ScreenInfo.getHeight() - 3 - barTop;
            // Touch regions are registered only while mode2 is 0. The scroll bar appears only when
            // hasBudget reports that scrolling is possible.
            InputHandler.addRegion(graphics, 25, cameraX, listTop, ScreenInfo.getWidth(), 44, 262144, RegionStyle.basic());
            if (this.hasBudget()) {
                InputHandler.addRegion(graphics, 12, 233, barTop, 3, barHeight, 262144, RegionStyle.scroll(new int[]{list.length, 1, 262144}));
            }
        }
    }

    private void drawHeader(Graphics graphics) {
        int savedX = graphics.getOriginX();
        int savedY = graphics.getOriginY();
        // Centre a 240 × 240 canvas on the screen. The saved origin is restored at the end of the
        // method.
        graphics.setOrigin((ScreenInfo.getWidth() - 240) / 2, (ScreenInfo.getHeight() - 240) / 2);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0.0F, 0.0F, 240.0F, 240.0F);
        this.gameData.awardSprites.draw(graphics, 0.0F, 21.0F, 0);
        InputHandler.configure(5, 20);
        this.gameData.awardSprites.draw(graphics, 0.0F, 0.0F, 12, 0);
        if (this.gameData.record.ints[8] == 1) {
            graphics.setColor(255, 255, 255);
            graphics.drawOutlinedString(formatLabelPadded("第<0>回 <1>", this.gameData.record.ints[31] + "\t\u5168\u56fd\uff80\uff73\uff9d\u8a8c\uff76\uff6f\uff8c\uff9f"), 120.0F, 4.0F, Graphics.rgb(0, 76, 255), 2);

        } else {
            graphics.setColor(255, 255, 255);
            graphics.drawString(formatLabelPadded("第<0>回 <1>", this.gameData.record.ints[31] + "\t\u5168\u56fd\uff80\uff73\uff9d\u8a8c\uff76\uff6f\uff8c\uff9f"), 120.0F, 4.0F, 2);
        }
        if (this.phase2 == 0) {
            this.gameData.awardSprites.drawAligned(graphics, 120.0F, 42.0F, 9, 0, 2);
        }
        if (this.phase2 == 1 || this.phase2 == 2) {
            int titleY;
            // bannerY selects the row of bucketCounts whose first entry indexes missions.
            Mission mission = this.gameData.missions[this.bucketCounts[this.bannerY][0]];
            if (!mission.repeatable) {
                titleY = 48;
                if (this.phase2 == 1) {
                    // During phase 1, the title slides by 5 pixels as titleTimer runs.
                    titleY = Interpolator.interpolate(5, 0, 4, this.titleTimer, 80) + 48;
                }
                if (this.gameData.record.ints[8] == 1) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawOutlinedString(mission.name, 120.0F, titleY, Graphics.rgb(60, 100, 200), 2);

                } else {
                    graphics.setColor(60, 100, 200);
                    graphics.drawString(mission.name, 120.0F, titleY, 2);
                }
                if (!Lang.isJapanese()) {
                    TextBox.drawFitted(graphics, this.title2, 40.0F, 63.0F, 160.0F, 24.0F, Graphics.rgb(30, 30, 30), 0, 34);
                } else {
                    graphics.setColor(30, 30, 30);
                    graphics.drawString(this.title2, 120.0F, 69.0F, 2);
                }
                graphics.setColor(30, 30, 128);
                graphics.drawString(this.nextKey, 120.0F, 90.0F, 2);
            }
        }
        if (this.phase2 == 3) {
            this.gameData.drawPortrait(graphics, 80 - (!Lang.isJapanese() ? 12 : 0), 85, 1, 0, this.gameData.staffMembers[8].faceId);
            graphics.setColor(30, 30, 30);
            String str = Lang.text("また来年");
            graphics.drawString(str, 128.0F, 73.0F, 2);
        }
        // the trophies flash for a short while during phase 2
        int blinkFrame = 0;
        if (this.phase2 == 2) {
            this.animStep++;
            if (9 <= this.animStep && this.animStep < 45) {
                // Between steps 9 and 44, the frame alternates between 1 and 2 every 3 steps.
                // Outside that window, frame 0 is used.
                blinkFrame = this.animStep / 3 % 2 + 1;
            }
        }
        int index = 0;
        while (index < 3) {
            // Index 0..2 draws sprites 6, 5 and 4, 20 pixels apart.
            this.gameData.awardSprites.draw(graphics, 9 + index * 20, 145.0F, 2 - index + 4, blinkFrame);
            ++index;
        }
        this.gameData.awardSprites.draw(graphics, 0.0F, 146.0F, 3);
        this.gameData.awardSprites.draw(graphics, 222.0F, 148.0F, 7, blinkFrame);
        this.gameData.awardSprites.draw(graphics, 209.0F, 149.0F, 8);
        if (this.animState2[0] != -1) {
            Mission mission = this.gameData.missions[this.bucketCounts[this.bannerY][0]];
            int frameIndex = 0;
            int animIndex;
            if (this.animState2[0] == 0 || this.animState2[0] == 2) {
                // States 0 and 2 use a walking animation that changes frame every 3 ticks over 4
                // frames. animState2[4] chooses between the two sets.
                animIndex = this.animState2[4] == 1 ? 28 : 29;
                frameIndex = this.animState2[3] / 3 % 4;

            } else if (this.animState2[3] > 5) {
                // After 5 ticks, the animation loops on a 25-tick cycle. The frame is capped at
                // the animation's last frame.
                int cycle = (this.animState2[3] - 5) % 25;
                if (mission.category >= 0) {
                    animIndex = 25;
                } else {
                    animIndex = 31;
                }
                frameIndex = Game.min(cycle / 3, this.gameData.characterSprites.animations[animIndex].getFrameCount() - 1);
            } else {
                animIndex = 24;
            }
            int alpha = 128;
            if (this.animState2[0] == 2) {
                // In state 2, the shadow fades from alpha 128 to 0. It is skipped once it reaches
                // 0.
                alpha = Interpolator.interpolate(128, 0, 3, this.animState2[3], 0);
            }
            if (alpha > 0) {
                graphics.setBlend(1, alpha, 255);
                this.gameData.awardSprites.draw(graphics, this.animState2[1], this.animState2[2] + 152 - 1, 11);
                graphics.resetBlend();
            }
            int drawX = this.animState2[1];
            int drawY = this.animState2[2] + 152;
            this.gameData.drawSprite(graphics, drawX, drawY, animIndex, frameIndex, 1);
            if (animIndex == 25) {
                // For animation 25, the item is placed at the offset stored in the frame data,
                // entries 6 and 7.
                int[] frameData = this.gameData.characterSprites.animations[animIndex].getFrameData(frameIndex, 0);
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
                // Cells with a value of 25 or more are drawn one pixel lower.
                int cellY = this.gridCells[index][column] >= 25 ? 166 : 165;
                this.gameData.awardSprites.draw(graphics, 0.0F, cellY, 1, column, index);
                ++column;
            }
            this.gameData.awardSprites.draw(graphics, 0.0F, 165.0F, 10, index);
            ++index;
        }

        this.gameData.awardSprites.draw(graphics, 0.0F, 197.0F, 12, 1);
        if (this.hoverIndex != -1) {
            // hoverIndex −1 means nothing is shown. −2 selects a fixed sprite, and any other value
            // is a sprite index.
            if (this.hoverIndex == -2) {
                this.gameData.awardSprites.draw(graphics, 12.0F, 237.0F, 13);
            } else {
                this.gameData.drawSprite(graphics, 12, 237, 1, 2, this.hoverIndex);
            }
        }
        // The hint box needs both a hover target and a hint. The text is revealed according to
        // labelTimer.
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
        // Restore the caller's origin and clear any clip left by drawing.
        graphics.setOrigin(savedX, savedY);
        graphics.resetClip();
    }
}
