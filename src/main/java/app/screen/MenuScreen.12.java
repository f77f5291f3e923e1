package app.screen;

import app.Game;
import app.MathUtils;
import map.Magazine;
import app.game.Badge;
import app.game.CityFacility;
import app.game.CityQuest;
import app.game.CityUpgrade;
import app.game.Expedition;
import app.game.Facility2;
import app.game.Mission;
import app.game.Rank;
import app.game.Stage;
import app.game.Student;
import app.viewer.InputHandler;

import java.util.Vector;
import ralrarex.android.layout.Layout;
import ralrarex.android.gesture.RegionStyle;
import ralrarex.android.ui.Button;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DisplayInfo;

// メニューシーン
public final class MenuScreen extends BaseScene {
    public int tabHighlightY;
    public String title3;
    public int selectedIndex;
    private int animTick;
    private boolean[] changedFlags;
    private int scrollOffset;
    private int cursor2;
    public int screenId;
    public int[] itemIds;
    public int[][] rows;
    public int columnIndex;
    private boolean[][] dirtyCells;
    public int selectedRow;
    public CityFacility activeDeal;
    public Stage area;
    public Student currentEntry;
    public Magazine magazine;
    public Rank rank;

    // 画面IDごとのウィンドウ描画
    private void paintScreen(Graphics g) {
        if (screenId == 79) {
            int[] panel = drawPanel(g, 218, 186, getLabel("\u4f55\u3067\u63a2\u3057\u307e\u3059\u304b"), 8, 24, 21, 4);
            int left = panel[9] + 10;
            drawHeader(g, panel, itemIds.length, 6, 131072);
            int headerY = headerTextY(panel[6]);
            g.setClip(0.0F, headerY - 20, 240.0F, 33.0F);
            this.gameData.drawCharacter(g, panel[9] + 15, headerY + 18, 11, animTick / 8 % 2 == 0 ? 11 : 12, 1);
            g.resetClip();
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u52df\u96c6\u65b9\u6cd5"), panel[9] + 40, headerY);
            g.drawString(getLabel("\u8cbb\u7528"), panel[7] - 10, headerY, 4);
            int y = panel[6] + 10;
            int index = this.scrollOffset;
            while (index < this.scrollOffset + 6 && index < itemIds.length) {
                CityQuest quest = this.gameData.quests[itemIds[index]];
                int color = cursor2 == index ? Game.selectedTextColor : Game.textColor;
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
                if (!this.gameData.canAfford((long) quest.cost)) {
                    g.setColor(255, 0, 0);
                }
                g.drawString(formatTenThousandDefault((long) quest.cost), panel[7] - 10, y, 4);
                if (quest.isNew) {
                    this.gameData.uiSkin.drawIcon(g, left - 6, y - 2, 19);
                    // An item drawn with the new icon is marked in changedFlags by quest id, so
                    // the flag can be cleared only for entries that were actually visible.
                    changedFlags[quest.id] = true;
                }
                if (cursor2 == index) {
                    this.gameData.uiSkin.buttons[4].draw(g, left - 10, y + 6, this.gameData.uiSkin.animFrame);
                }
                // The region id ORs 0x20000 with the list index, so a tap reports which absolute
                // row was hit, scroll offset included.
                InputHandler.addRegion(g, 11, left, y - 2, panel[7] - (left + 15 - 1) + 3, 16, 0x20000 | index, RegionStyle.styleFor(16));
                index++;
                y += 18;
            }
            int footerY = footerTextY(panel[8]);
            g.setColor(60, 100, 200);
            // cursor2 must be a valid index into itemIds, even when the visible window was cut
            // short by the list length.
            g.drawWrapped(this.gameData.quests[itemIds[cursor2]].description, 120.0F, footerY, 2);
        } else if (screenId == 84) {
            int[] panel = drawPanel(g, 218, 186, formatLabelPadded("<0>\u3055\u3093 \u8ee2\u8077", currentEntry.name), 8, 42, 8, 0);
            int headerY = headerTextY(panel[6]);
            Expedition currentJob = currentEntry.currentJob();
            int jobLevel = currentEntry.jobLevel();
            g.setColor(30, 30, 30);
            g.drawString(formatLabelPadded("<0> Lv.<1>\u304b\u3089", currentJob.name + "\t" + jobLevel), 120.0F, headerY - 16, 2);
            int listLeft = panel[9];
            int left = listLeft + 10;
            int listHeaderY = headerTextY(panel[6]);
            Game.drawCard(g, listLeft, panel[6], 117, panel[8]);
            InputHandler.addRegion(g, 12, 120, panel[6] + 1, 3, panel[8] - panel[6] - 2, 262144,
                    RegionStyle.styleFor(new int[]{itemIds.length, 6, 131072}));
            g.setColor(60, 100, 200);
            g.drawString(font("11,,"), getLabel("\u8ee2\u8077\u8077\u696d"), left, listHeaderY);
            this.gameData.uiSkin.drawAligned(g, 107.0F, listHeaderY + 4, 14, 4, 4);
            int y = panel[6] + 10;
            int index = this.scrollOffset;
            while (index < this.scrollOffset + 6 && index < itemIds.length) {
                int color = cursor2 == index ? Game.selectedTextColor : Game.textColor;
                if (cursor2 == index) {
                    g.setColor(Game.selectionColor);
                    g.fillRect(left - 1, y - 1, 107 - left + 7, 14.0F);
                }
                InputHandler.addRegion(g, 11, left, y - 1, 117 - left - 5, 13, 0x20000 | index, RegionStyle.styleFor(16).withMargins(20, 10, 10, 8));
                // An id of -1 leaves an empty slot: it still takes a row and a tap region, but
                // draws no job.
                if (itemIds[index] != -1) {
                    Expedition job = this.gameData.expeditions[itemIds[index]];
                    g.setColor(color);
                    g.drawString(font("10,,"), job.name, left, y);
                    if (currentEntry.jobLevels[job.id] == 0) {
                        g.setColor(255, 0, 0);
                        g.drawString(font("10,,"), getLabel("\u521d"), 107.0F, y, 4);
                    } else {
                        this.gameData.drawCount(g, 107, y, currentEntry.jobLevels[job.id], 4);
                    }
                    if (currentEntry.newJobFlags[job.id]) {
                        this.gameData.uiSkin.drawIcon(g, left - 5, y - 4, 19);
                        // The new-job mark is stored per entry and per list index, not per job id.
                        dirtyCells[currentEntry.id][index] = true;
                    }
                }
                if (cursor2 == index) {
                    this.gameData.uiSkin.buttons[4].draw(g, left - 10, y + 6, this.gameData.uiSkin.animFrame);
                }
                index++;
                y += 18;
            }
            int right = panel[7];
            int statsHeaderY = headerTextY(panel[6]);
            Game.drawCard(g, 133, panel[6], right, panel[8] - 35);
            g.setColor(60, 100, 200);
            g.drawString(font("11,,"), getLabel("\u80fd\u529b\u5909\u5316"), (right - 133) / 2 + 133, statsHeaderY, 2);
            Expedition selectedJob;
            if (itemIds[cursor2] != -1) {
                selectedJob = this.gameData.expeditions[itemIds[cursor2]];
            } else {
                selectedJob = null;
            }
            if (selectedJob != null) {
                // 選択中の職業に一時的に切り替えて能力値を求める
                currentEntry.jobId = selectedJob.id;
                for (int i = 0; i < 5; i++) {
                    // Row 1 holds the previewed stats and row 0 the current ones; the arrow below
                    // compares the two per stat, so row 0 must already be filled for this entry
                    // before this screen is painted.
                    rows[1][i] = currentEntry.stat(i);
                }
                currentEntry.jobId = currentJob.id;
            }
            int statY = panel[6] + 10;
            int i = 0;
            while (i < Student.statOrder.length) {
                int stat = Student.statOrder[i];
                int icon = Student.statIcon(stat);
                this.gameData.uiSkin.drawPart(g, 140.0F, statY - 2, 13, icon);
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
                    this.gameData.uiSkin.drawPart(g, right - 39 + 2, statY, 87, arrow);
                }
                i++;
                statY += 18;
            }
            this.gameData.drawCharacter(g, right - 5, panel[8], 4, this.gameData.animFrame(4, animTick), currentEntry.id);
            this.gameData.drawEffect(g, right - 50, panel[8] - 8, 12, animTick);
        } else if (screenId == 86) {
            int[] panel = drawPanelWithIndex(g, 218, 186, getLabel("\u51fa\u7248\u60c5\u5831"), 8, 24, 21, 4, selectedRow, 3);
            int left = panel[9] + 10;
            int headerY = headerTextY(panel[6]);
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
                g.drawString(this.gameData.textTable.names[0], 120.0F, headerY, 2);
                int top = panel[6] + 10;
                int clipX = panel[9] + 1;
                int clipY = panel[6] + 1;
                int clipW = panel[10] - 2;
                g.setClip(clipX, clipY, clipW, 42.0F);
                Stage stage = this.area;
                int backWidth = this.gameData.sprites.sheets[0].frameRect(stage.backLayer, 0)[4];
                // Adding backWidth * 10 keeps the left operand positive, so the offset stays in
                // 0..backWidth-1 while animTick is at least -10 * backWidth; with a width of 64
                // and animTick 70, the offset is (70 + 640) % 64 = 6.
                int backOffset = (animTick + backWidth * 10) % backWidth;
                // Tiles repeat until they cover the clip width plus one extra tile, so the strip
                // leaves no gap while it is shifted left by up to one tile width.
                for (int x = 0; x < clipW + backWidth; x += backWidth) {
                    this.gameData.sprites.drawFrame(g, x + clipX - backOffset, clipY, 0, stage.backLayer);
                }
                int frontWidth = this.gameData.sprites.sheets[1].frameRect(stage.frontLayer, 0)[4];
                int frontOffset = (animTick + frontWidth * 10) % frontWidth;
                for (int x = 0; x < clipW + frontWidth; x += frontWidth) {
                    this.gameData.sprites.drawFrame(g, x + clipX - frontOffset, clipY + 42, 1, stage.frontLayer);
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
                    this.gameData.drawCharacter(g, dx + 113, clipY + 42 - 7, 7, this.gameData.animFrame(7, animTick), itemIds[i]);
                }
                g.resetClip();
                int y = top + 40;
                g.setColor(60, 100, 200);
                g.drawString(font("10,,+1"), getLabel("\u63a2\u691c\u9054\u6210\u7387"), left, y);
                int total = 0;
                int achieved = 0;
                for (int i = 0; i < this.gameData.stages.length; i++) {
                    Stage each = this.gameData.stages[i];
                    // Each stage counts for 100 in the total, so achieved * 100 / total is the
                    // mean progress over all stages. Two stages at 50 and 100 give 150 * 100 / 200
                    // = 75%. An empty stage list would divide by zero.
                    total += 100;
                    achieved = each.progress() + achieved;
                }
                int barX = left + 68;
                int barY = y + 4;
                int barWidth = this.gameData.sprites.sheets[2].frameRect(0, 0)[4];
                this.gameData.sprites.draw(g, barX, barY, 2);
                // The bar fill spans from barX + 7 to barX + barWidth - 8 in proportion to
                // achieved over total, so it stays inside the frame drawn above.
                this.gameData.sprites.draw(g, Layout.span(barX + 7, barX + barWidth - 8, total, achieved, 0), barY + 5, 3);
                g.setColor(30, 30, 30);
                g.drawString(font("10,,+1"), achieved * 100 / total + "%", panel[7] - 10, y, 4);
                y += 19;
                g.setColor(60, 100, 200);
                g.drawString(font("10,,+1"), getLabel("\u96d1\u8a8c\u4eba\u6c17"), left, y);
                g.setColor(30, 30, 30);
                g.drawString(font("10,,+1"), this.gameData.textTable.values[68], 110.0F, y);
                this.gameData.uiSkin.drawPart(g, 125.0F, y - 2, 13, this.gameData.facilities2[0].icon);
                g.setColor(60, 100, 200);
                g.drawString(font("10,,+1"), getLabel("\u30c6\u30fc\u30de "), 146.0F, y);
                int themeCount = 0;
                for (int i = 0; i < this.gameData.facilities2.length; i++) {
                    if (this.gameData.facilities2[i].state == 1) {
                        themeCount++;
                    }
                }
                g.setColor(30, 30, 30);
                g.drawString(font("10,,+1"), themeCount, panel[7] - 10, y);
                y += 19;
                g.setColor(60, 100, 200);
                g.drawString(font("10,,+1"), getLabel("\u5e74\u4ff8"), panel[9] + 10, y);
                g.setColor(30, 30, 30);
                g.drawString(font("10,,+1"), formatTenThousandDefault((long) this.gameData.totalSalary()), 110.0F, y, 4);
                this.gameData.drawStageIcon(g, 125, y - 2, this.area.id);
                g.setColor(60, 100, 200);
                g.drawString(font("10,,+1"), getLabel("\u53d6\u6750\u5148"), 146.0F, y);
                int stageCount = 0;
                for (int i = 0; i < this.gameData.stages.length; i++) {
                    if (this.gameData.stages[i].state == 1) {
                        stageCount++;
                    }
                }
                g.setColor(30, 30, 30);
                g.drawString(font("10,,+1"), stageCount, panel[7] - 10, y);
                int recordY = y + 19;
                g.setColor(60, 100, 200);
                g.drawString(font("10,,+1"), getLabel("\u6700\u9ad8\u58f2\u4e0a\u90e8\u6570"), left, recordY);
                g.setColor(30, 30, 30);
                g.drawString(font("10,,+1"), formatLabelPadded("<0>\u90e8", format((long) this.gameData.textTable.values[60])), panel[7] - 10, recordY, 4);
                int footerY = footerTextY(panel[8]);
                int trophyCount = 0;
                for (int i = 0; i < this.gameData.missions.length; i++) {
                    if (this.gameData.missions[i].awardCount > 0) {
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
                drawHeader(g, panel, 2, 1, 131072);
                g.setColor(Graphics.color(60, 100, 200));
                // scrollOffset doubles as the period index here, 0 for monthly and 1 for yearly,
                // and the header above gives this tab two pages. It must stay 0 or 1, or periods
                // and ledger go out of range.
                g.drawString(font("11,-10,"), periods[this.scrollOffset], left, headerY, 17);
                g.drawString(font("11,+5,"), getLabel("\u53ce\u5165"), left + 83 + 6, headerY, 17);
                g.drawString(font("11,-10,"), getLabel("\u652f\u51fa"), left + 156, headerY, 17);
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
                    String label = Game.costLabels[i];
                    long income = ledger[0][i];
                    long expense = ledger[1][i];
                    incomeTotal += income;
                    expenseTotal += expense;
                    g.setColor(Graphics.color(60, 100, 200));
                    g.drawString(font("11,+8,"), label, rowLeft + 53 + 6, rowY, 4);
                    if (BitFlags.hasFlag(Game.costFlags[i], 1)) {
                        g.setColor(Graphics.color(30, 30, 230));
                        g.drawString(font("11,+3,"), formatTenThousandDefault(income), rowLeft + 119 + 6, rowY, 4);
                    }
                    if (BitFlags.hasFlag(Game.costFlags[i], 2)) {
                        g.setColor(Graphics.color(230, 30, 30));
                        g.drawString(font("11,+3,"), formatTenThousandDefault(expense), rowLeft + 197, rowY, 4);
                    }
                    g.setColor(Graphics.color(240, 240, 255));
                    g.drawLine(rowLeft + 24, rowY + 12, panel[7] - 6, rowY + 12);
                }
                int footerY = footerTextY(panel[8]);
                g.setColor(Graphics.color(30, 30, 30));
                g.drawString(getLabel("\u5408\u8a08"), rowLeft + 53, footerY, 4);
                g.setColor(Graphics.color(30, 30, 230));
                g.drawString(font(",+3,"), formatTenThousandDefault(incomeTotal), rowLeft + 119 + 6, footerY, 4);
                g.setColor(Graphics.color(230, 30, 30));
                g.drawString(font(",+3,"), formatTenThousandDefault(expenseTotal), rowLeft + 197, footerY, 4);
            }
        } else if (screenId == 88) {
            int[] panel = drawPanelWithIndex(g, 218, 186, getLabel("\u5e83\u544a\u306e\u9078\u629e"), 8, 8, 21, 4, selectedRow, itemIds.length);
            int left = panel[9] + 10;
            CityFacility sponsor = this.gameData.facilities[itemIds[selectedRow]];
            int y = panel[6] + 10;
            int valueRight = panel[7] - 70;
            this.gameData.drawSponsorIcon(g, left + 3, y, sponsor);
            if (sponsor.isNew) {
                this.gameData.uiSkin.drawIcon(g, left + 3 - 6, y - 2, 19);
            }
            int nameLeft = left + 20;
            g.setColor(30, 30, 30);
            g.drawString(font("11,,"), sponsor.name, nameLeft + (valueRight - nameLeft) / 2, y, 2);
            int levelY = y + 18;
            this.gameData.uiSkin.drawLabelIcon(g, left, levelY, 14, 0);
            this.gameData.drawGrade(g, left + 40 + (sponsor.isMaxLevel() ? 2 : 0), levelY + 2, sponsor.level, 4);
            int gaugeX = left + 45;
            int gaugeWidth = valueRight - gaugeX - 45;
            if (sponsor.isMaxLevel()) {
                this.gameData.drawGauge(g, gaugeX, levelY, gaugeWidth, 100, 100, 2);
            } else {
                this.gameData.drawGauge(g, gaugeX, levelY, gaugeWidth, sponsor.experience, sponsor.nextExperience(), 3);
            }
            g.setColor(30, 30, 30);
            if (sponsor.isMaxLevel()) {
                g.drawString(font("11,,"), "---", valueRight, levelY, 4);
            } else {
                g.drawString(font("11,,"), sponsor.experience + "/" + sponsor.nextExperience(), valueRight, levelY, 4);
            }
            int feeY = levelY + 18;
            g.setColor(60, 100, 200);
            g.drawString(font("10,,+1"), getLabel("\u5e83\u544a\u6599"), left, feeY);
            g.setColor(0, 0, 255);
            g.drawString(font("10,,+1"), "+" + formatWithCommas(sponsor.adIncome(), false), valueRight, feeY, 4);
            int qualityY = feeY + 18;
            g.setColor(60, 100, 200);
            g.drawString(font("10,,+1"), getLabel("\u671f\u5f85\u54c1\u8cea"), left, qualityY);
            g.setColor(30, 30, 30);
            g.drawString(font("10,,+1"), sponsor.expectedQuality(), valueRight, qualityY);
            int trendY = qualityY + 18;
            g.setColor(60, 100, 200);
            g.drawString(font("10,,+1"), getLabel("\u8aad\u8005\u50be\u5411"), left, trendY);
            for (int i = 0; i < 2; i++) {
                int[] columns = this.gameData.columnLayout(left + 48, valueRight, 0, 1 - i, 2);
                if (sponsor.readerTrends[i] != 0) {
                    g.setColor(30, 30, 30);
                    int side;
                    if (sponsor.readerTrends[i] < 0) {
                        side = 0;
                    } else {
                        side = 1;
                    }
                    if (i == 0) {
                        g.drawString(font("10,,+1"), CityFacility.genderNames[side], columns[1], trendY, 4);
                    } else {
                        g.drawString(font("10,,+1"), CityFacility.ageNames[side], columns[1], trendY, 4);
                    }
                }
            }
            int effectLeft = valueRight + 20;
            int i = 0;
            // The loop runs one step past the effects so that the tax line is drawn in the row
            // after the last effect. Each value is drawn only when it is not -1.
            while (i < sponsor.effects.length + 1) {
                if (i < sponsor.effects.length) {
                    Badge badge = this.gameData.badges[i];
                    this.gameData.uiSkin.drawPart(g, effectLeft, y - 2, 54, badge.icon);
                    if (sponsor.effect(i) != -1) {
                        this.gameData.uiSkin.drawAligned(g, panel[7] - 10, y + 1, 72, sponsor.effect(i), 4);
                    }
                } else {
                    g.setColor(60, 100, 200);
                    g.drawString(getLabel("\u7a0e"), effectLeft, y);
                    if (sponsor.tax() != -1) {
                        this.gameData.uiSkin.drawAligned(g, panel[7] - 10, y + 1, 72, sponsor.tax(), 4);
                    }
                }
                i++;
                y += 18;
            }
            int descriptionY = panel[8] - 35;
            TextBox.drawText(font("11,,"), g, sponsor.description, (float) (panel[9] + 5 - 3), (float) (descriptionY + 1), (float) (panel[7] - panel[9] - 10),
                    Graphics.color(60, 100, 200));
            g.setColor(Game.separatorColor);
            g.drawLine(panel[9], descriptionY - 6, panel[7] - 1, descriptionY - 6);
            g.drawLine(effectLeft - 10, panel[6], effectLeft - 10, descriptionY - 6);
            this.gameData.drawCharacterSprite(g, panel[7] - 2, panel[8] + 1, 0, animTick / 10 % this.gameData.rings.sheets[0].frameCount(), this.gameData.students[sponsor.characterIndex].spriteId);
            int footerY = footerTextY(panel[8]);
            g.setColor(60, 100, 200);
            g.drawString(font("10,,+1"), getLabel("\u5951\u7d04\u8cbb\u7528"), panel[9], footerY);
            int fee = sponsor.contractFee;
            g.setColor(30, 30, 30);
            // A sponsor that is already under contract shows no fee and offers the cancel button.
            // Any other sponsor shows its fee and the contract button, greyed out when the fee
            // cannot be paid.
            if (activeDeal == sponsor) {
                g.drawString(font("10,-15,+1"), "----", 130.0F, footerY, 4);
                g.setColor(Graphics.color(255, 0, 0));
                int[] bounds = layoutCell(font("11,,"), g, getLabel("\u5951\u7d04\u89e3\u9664"), panel[7] - 10 - 5, footerY, 4, true, 5, true);
                InputHandler.addRegion(g, bounds[0], bounds[1], bounds[2], bounds[3]);
            } else {
                if (!this.gameData.canAfford((long) fee)) {
                    g.setColor(255, 0, 0);
                }
                g.drawString(font("10,-5,+1"), formatWithUnit((long) fee, "\u4e07\u5186"), 130.0F, footerY, 4);
                g.setColor(0, 0, 0);
                if (!this.gameData.canAfford((long) fee)) {
                    g.setColor(128, 128, 128);
                }
                int[] bounds = layoutCell(font("11,,"), g, getLabel("\u5951\u7d04\u3092\u7d50\u3076"), panel[7] - 10 - 5, footerY, 4, true, 5, true);
                InputHandler.addRegion(g, bounds[0], bounds[1], bounds[2], bounds[3]);
            }
        } else if (screenId == 89) {
            int[] panel = drawPanelWithIndex(g, 218, 162, getLabel("\u53d7\u8cde\u30c8\u30ed\u30d5\u30a3\u30fc"), 8, 24, 21, 4, selectedRow, itemIds.length);
            int left = panel[9] + 10;
            Mission trophy = this.gameData.missions[itemIds[selectedRow]];
            int headerY = headerTextY(panel[6]);
            g.setColor(60, 100, 200);
            g.drawString(font("11,,"), formatLabelPadded("<0> <1>", "\u5168\u56fd\uff80\uff73\uff9d\u8a8c\uff76\uff6f\uff8c\uff9f\t" + trophy.name),
                    120.0F, headerY, 2);
            int y = panel[6] + 8;
            if (trophy.isNew) {
                this.gameData.uiSkin.drawIcon(g, left - 4, y - 2, 19);
                changedFlags[trophy.id] = true;
            }
            if (trophy.awardCount == 0) {
                int centerY = panel[6] + (panel[8] - panel[6]) / 2;
                TextBox.drawPanelText(g, trophy.description, panel[9] + 5, centerY - 14, panel[10] - 10, 28.0F, Graphics.color(60, 100, 200), 4, 34);
            } else {
                int i = 0;
                while (i < 5) {
                    String winner = trophy.winnerNames[i];
                    int year = trophy.years[i];
                    // A year of -1 marks an empty winner slot; the row is skipped but y still
                    // moves on, so the slots stay at fixed heights.
                    if (year != -1) {
                        if (!DisplayInfo.isCompact()) {
                            TextBox.drawText(font("10,,"), g, winner, left + 25, y - 1, 120.0F, 16.0F, Graphics.color(30, 30, 30), 0, 34);
                        } else {
                            g.setColor(30, 30, 30);
                            g.drawString(winner, left + 25, y);
                        }
                        // Years are stored from zero and shown from one.
                        g.drawString(font("11,,"), formatLabel("<0>\u5e74\u76ee", year + 1), panel[7] - 5, y, 4);
                    }
                    i++;
                    y += 18;
                }
                this.gameData.drawTrophy(g, trophy, left + 8, panel[8] - 6, animTick);
            }
            int footerY = footerTextY(panel[8]);
            g.setColor(30, 30, 30);
            if (trophy.awardCount == 0) {
                g.drawString(getLabel("\u307e\u3060\u53d7\u8cde\u3057\u3066\u3044\u307e\u305b\u3093"), 120.0F, footerY, 2);
            } else {
                g.drawString(formatLabel("\u904e\u53bb\u306b <0>\u56de\u53d7\u8cde\u3057\u307e\u3057\u305f", trophy.awardCount), 120.0F, footerY, 2);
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
            int backWidth = this.gameData.sprites.sheets[0].frameRect(stage.backLayer, 0)[4];
            // With no animTick term, the offset is always 0 (backWidth * 10 % backWidth), so this
            // scene's background stands still.
            int backOffset = (backWidth * 10 + 0) % backWidth;
            for (int x = 0; x < clipW + backWidth; x += backWidth) {
                this.gameData.sprites.drawFrame(g, clipX + x - backOffset, clipY, 0, stage.backLayer);
            }
            int frontWidth = this.gameData.sprites.sheets[1].frameRect(stage.frontLayer, 0)[4];
            int frontOffset = (frontWidth * 10 + 0) % frontWidth;
            for (int x = 0; x < clipW + frontWidth; x += frontWidth) {
                this.gameData.sprites.drawFrame(g, clipX + x - frontOffset, clipY + 42, 1, stage.frontLayer);
            }
            if (screenId == 90) {
                // selectedIndex is taken to be one-based here, since frame selectedIndex - 1 is
                // drawn.
                this.gameData.sprites.drawFrame(g, 120.0F, groundY - 14, 16, selectedIndex - 1);
            } else {
                this.gameData.sprites.drawFrame(g, clipX + clipW - 30, groundY - 9, 11, animTick % this.gameData.sprites.sheets[11].frameCount());
            }

            // 探検家
            for (int i = 0; i < itemIds.length; i++) {
                Student member = this.gameData.students[itemIds[i]];
                if (screenId == 90) {
                    int frame = animTick / 11 % 2 + 1;
                    this.gameData.drawCharacter(g, 100 - i * 20, clipY + 42 - 7, 15, frame, member.id);
                } else {
                    // The group is centered on x = 120 using the assignments length, not itemIds;
                    // with 3 assignments the first sits at 120 - 24 = 96, then 120, then 144.
                    int x = i * 24 + (120 - (this.gameData.assignments.length - 1) * 24 / 2);
                    this.gameData.drawCharacter(g, x, clipY + 42 - 7, 25, this.gameData.animFrame(25, animTick), member.id);
                    // The sparkle frame counts down from 4 to 0, changing every 3 ticks.
                    int sparkle = 4 - animTick / 3 % 5;
                    this.gameData.uiSkin.drawPart(g, x, clipY + 42 - 7, 90, sparkle);
                }
            }
            g.resetClip();
            g.setColor(83, 62, 47);
            g.drawRect(clipX - 1, clipY - 1, clipW + 2, 44.0F);

            // 詳細
            int textY = clipY + 42 + 12;
            if (screenId == 90) {
                g.setColor(60, 100, 200);
                g.drawString(formatLabelPadded("\u300e <0> \u300f", stage.courseName(selectedIndex)), 120.0F, textY, 2);
                textY += 20;
                g.setColor(30, 30, 30);
                TextBox.drawPanelText(g, getLabel("\u65b0\u3057\u3044\u30b3\u30fc\u30b9\u3092\n\u767a\u898b\u3057\u307e\u3057\u305f\u3002"),
                        panel[9] + 5, textY, panel[10] - 10, 28.0F, Graphics.color(37, 35, 54), 4, 34);
            } else {
                g.setColor(30, 30, 30);
                String message = getLabel("\u3055\u3089\u306b\u3001\n\u53c2\u52a0\u8005\u9054\u304c\u81ea\u4fe1\u3092\u4ed8\u3051\u3001\n\u80fd\u529b\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!");
                float textX = panel[9] + 5;
                textY += 2;
                TextBox.drawPanelText(g, message, textX, textY, panel[10] - 10, 44.0F, Graphics.color(37, 35, 54), 4, 34);
            }
            this.gameData.uiSkin.drawIcon(g, panel[7] - 5, panel[2] - 3, 40);
            // Advancing the button and syncing input here keeps the prompt animating and tappable
            // while this result screen waits.
            this.gameData.uiSkin.buttons[40].advance();
            InputHandler.sync();
        } else if (screenId == 92) {
            int[] panel = drawPanelWithIndex(g, 218, 186, getLabel("\u30d0\u30c3\u30af\u30ca\u30f3\u30d0\u30fc"), 8, 24, 21, 4, selectedRow, rows.length);
            int left = panel[9] + 10;
            int headerY = headerTextY(panel[6]);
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
                    this.gameData.drawStageIcon(g, left, y - 2, issue.stageId);
                    g.setColor(30, 30, 30);
                    g.drawString(issue.title(), left + 20, y);
                    g.drawString(formatLabelPadded("<0>\u90e8", format((long) issue.copies)), panel[7] - 10, y, 4);
                }
                y += 19;
            }
            if (Game.hasAlert(this)) {
                Button cursor = this.gameData.uiSkin.buttons[3];
                // The cursor is placed from the last selected row seen in the loop; if cursor2
                // matches no row, it is drawn near the origin.
                cursorX += 20;
                cursorY -= 2;
                cursor.draw(g, cursorX, cursorY + 6, this.gameData.uiSkin.animFrame);
            }
            int footerY = footerTextY(panel[8]);
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u904e\u53bb 32\u4f5c\u54c1\u307e\u3067\u8a18\u9332\u3055\u308c\u307e\u3059"), 120.0F, footerY, 2);
        } else if (screenId == 94) {
            // 雑誌情報
            int[] panel = drawPanelWithIndex(g, 218, 186, getLabel("\u96d1\u8a8c\u60c5\u5831"), 8, 24, 21, 4, selectedRow, itemIds.length);
            int left = panel[9] + 10;
            Magazine issue = (Magazine) this.gameData.magazines.elementAt(itemIds[selectedRow]);
            int headerY = headerTextY(panel[6]);
            g.setColor(30, 30, 30);
            g.drawString(issue.title(), panel[9] + 10, headerY);
            g.drawString(formatLabelPadded("<0>\u90e8", format((long) issue.copies)), panel[7] - 10, headerY, 4);
            int y = panel[6] + 10;
            Stage stage = this.gameData.stages[issue.stageId];
            Facility2 theme = this.gameData.facilities2[issue.themeId];
            Rank issueRank = this.gameData.ranks[issue.rankId];
            if (!DisplayInfo.isCompact()) {
                TextBox.drawPanelText(g, issue.catchphrase, panel[9] + 5, y - 2, panel[10] - 10, 16.0F, Graphics.color(60, 100, 200), 0, 34);
            } else {
                g.setColor(60, 100, 200);
                g.drawString(issue.catchphrase, 120.0F, y, 2);
            }
            this.gameData.drawCover(g, panel[9] + 22, panel[6] + 33, issue.coverId(), stage.coverStyle, true);
            int infoX = left + 88;
            int stageY = y + 20;
            this.gameData.drawStageIcon(g, infoX, stageY - 2, stage.id);
            g.setColor(30, 30, 30);
            g.drawString(stage.name, infoX + 20, stageY);
            int themeY = stageY + 18;
            this.gameData.uiSkin.drawPart(g, infoX, themeY - 2, 13, theme.icon);
            g.setColor(30, 30, 30);
            g.drawString(theme.name, infoX + 20, themeY);
            int rankY = themeY + 18;
            this.gameData.uiSkin.drawPart(g, infoX, rankY - 2, 13, issueRank.icon);
            g.setColor(30, 30, 30);
            g.drawString(issueRank.name, infoX + 20, rankY);
            int costY = panel[8] - 37;
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u5236\u4f5c\u8cbb"), infoX, costY);
            g.setColor(30, 30, 30);
            g.drawString(formatTenThousandDefault((long) issue.productionCost), panel[7] - 10, costY, 4);
            int salesY = costY + 19;
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u58f2\u4e0a\u984d"), infoX, salesY);
            g.setColor(30, 30, 30);
            // Revenue is divided by 10000 before it is formatted, unlike productionCost, which is
            // passed through as it is.
            g.drawString(formatTenThousandDefault(issue.revenue / 10000L), panel[7] - 10, salesY, 4);
            int adY = salesY - 19;
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u5e83\u544a"), left, adY);
            Vector entries = new Vector();
            for (int i = 0; i < issue.adSlots.length; i++) {
                if (issue.adSlots[i][0] != -1) {
                    entries.addElement(this.gameData.facilities[issue.adSlots[i][0]]);
                }
            }
            for (int i = 0; i < entries.size(); i++) {
                // Icons are drawn from right to left, so iterating in reverse puts the first slot
                // leftmost.
                CityFacility sponsor = (CityFacility) entries.elementAt(entries.size() - 1 - i);
                this.gameData.drawSponsorIcon(g, infoX - 10 - 16 - i * 17, adY, sponsor, false, false);
            }
            int serialY = adY + 19;
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u9023\u8f09"), left, serialY);
            entries.removeAllElements();
            for (int i = 0; i < issue.serialSlots.length; i++) {
                if (issue.serialSlots[i] != -1) {
                    entries.addElement(this.gameData.upgrades[issue.serialSlots[i]]);
                }
            }
            for (int i = 0; i < entries.size(); i++) {
                CityUpgrade serial = (CityUpgrade) entries.elementAt(entries.size() - 1 - i);
                this.gameData.drawSerialIcon(g, infoX - 10 - 16 - i * 17 - 1, serialY - 1, serial.id);
            }
            int footerY = footerTextY(panel[8]);
            // releaseDate packs year * 1000 + month * 10 + week; 2051 gives year 2, month 5 and
            // week 1, shown as year 3, month 6, week 2.
            int year = issue.releaseDate / 1000;
            int month = issue.releaseDate % 1000 / 10;
            int week = issue.releaseDate % 10;
            g.setColor(60, 100, 200);
            g.drawString(formatLabelPadded("\u767a\u58f2 <0>\u5e74 <1>\u6708 <2>\u9031",
                    padNumber(year + 1, 2) + "\t" + padNumber(month + 1, 2) + "\t" + padNumber(week + 1, 1)), panel[9] + 10, footerY);
            g.drawString(getLabel("\u6700\u9ad8"), panel[7] - 10 - 30, footerY, 4);
            g.setColor(30, 30, 30);
            // A best rank of 0 or below means there is no rank, and 100 means out of the ranking.
            // Other values are zero-based and shown plus one.
            if (issue.bestRank <= 0) {
                g.drawString(getLabel(" --\u4f4d"), panel[7] - 10, footerY, 4);
            } else if (issue.bestRank == 100) {
                g.drawString(getLabel("\u570f\u5916"), panel[7] - 10, footerY, 4);
            } else {
                g.drawString(formatLabel("<0>\u4f4d", issue.bestRank + 1), panel[7] - 10, footerY, 4);
            }
        }
    }

}
