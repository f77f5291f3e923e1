package app.screen;

import app.game.CityFacility;
import app.game.CityUpgrade;
import app.game.CityZone;
import app.game.Facility;
import app.game.Mission;
import app.game.Quest;
import app.game.Rank;
import app.game.Research;
import app.game.Stage;
import app.game.Student;

import app.Game;
import app.MathUtils;
import app.viewer.InputHandler;

import map.Building2;
import map.Magazine;

import ralrarex.android.anim.Anim;
import ralrarex.android.math.table.Trig;
import ralrarex.android.gesture.RegionStyle;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextRenderer;
import ralrarex.android.util.Device;

public final class MenuScreen extends BaseScene {

    private static final int[] rowSpans = {2, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1};

    public CityZone gameView;
    public CityUpgrade effectSet;
    public Quest owner;
    public int[] values;
    public int[] members; // students taking part in the current expedition
    public int[] searchInfo;
    public int[][] rows;
    public int[][][] adSlots;
    public int[] modes;
    public boolean[] flags;
    private int scrollOffset;
    private int actionState;
    private int animTick;
    private int stateTick;
    private int progressTicks;
    private int[] assignments;
    private String[] captions;
    private int pageIndex;
    private String[] messages;
    private boolean confirmPending;
    public int funds;
    public int renownGain;
    public int itemCount;
    public int phase;
    public boolean showHelp;
    public Object cursorPos2;
    public String title3;
    public String[] labels2;
    public int mode2;
    public Magazine calendar;
    public Research spriteSheet;
    public Stage currentStage;
    public Facility host;
    public Mission animTable;
    public Building2 building;
    public Rank area;
    public int screenId;
    private int cursor2;
    private int selectedRow;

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
            int[] panel = drawPanel(g, 218, panelHeight, format("<0> \u5e83\u544a\u52b9\u679c", this.calendar.getLabel()), 8, 24, 21, 4);
            int textLeft = panel[9] + 10;
            int headerY = rowTop(panel[6]);
            this.gameData.sprites.draw(g, panel[9], headerY - 2, 92);
            int captionX = panel[9] + 46;
            g.setColor(60, 100, 200);
            if (this.mode2 == 0)
            {
                if (!Device.isNarrow())
                {
                    String caption = getLabel("\u8a18\u4e8b\u306e\u54c1\u8cea\u3067\u5e83\u544a\u6599\uff71\uff6f\uff8c\uff9f");
                    textLeft += 25;
                    TextRenderer.drawWrapped(g, caption, captionX, headerY - 2, 218 - textLeft, 16.0F, Graphics.color(60, 100, 200), 0, 34);
                }
                else
                {
                    g.drawString(getLabel("\u8a18\u4e8b\u306e\u54c1\u8cea\u3067\u5e83\u544a\u6599\uff71\uff6f\uff8c\uff9f"), captionX + ((panel[7] - captionX) / 2), headerY, 2);
                }
            }
            else
            {
                g.drawStyledString(style("10,,+1"), getLabel("\u304a\u5e97\u306e\u77e5\u540d\u5ea6\u304c\uff71\uff6f\uff8c\uff9f"), captionX + ((panel[7] - captionX) / 2), headerY, 2);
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
                    g.drawStringAt(facility.name, barLeft + 24, rowY);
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
                            final int[] frameRect = this.gameData.sprites.frames[93].getFrame(5, 0);
                            g.drawImage(this.gameData.sprites.bitmaps[frameRect[1]], barLeft, lineY, frameRect[2], frameRect[3], 1, frameRect[5]);
                            // The head slice covers at most the frame width minus its one-pixel
                            // edge. Any leftover width goes to the stretched fill below.
                            int headWidth = Game.fitLength(filled, frameRect[4] - 1);
                            if (headWidth > 0)
                            {
                                g.drawImage(this.gameData.sprites.bitmaps[frameRect[1]], barLeft + 1, lineY, frameRect[2] + 1, frameRect[3], headWidth, frameRect[5]);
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
                                int gainX = barLeft + barWidth - 26 + 3 + Anim.ease(-10, 0, 5, this.stateTick - 5, 80);
                                g.setColor(0, 0, 255);
                                g.drawStringAt("+" + gain, gainX, lineY + 3);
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
                            int labelY = rowY + 17 + 4 + Anim.ease(3, 0, 2, adSlot[9], 0);
                            this.gameData.drawLabel(g, 94, "", percent, ":", labelX, labelY, 0, 2);
                            this.gameData.sprites.drawFrameAnchored(g, labelX, labelY - 9, 51, 0, 2);
                        }
                        this.gameData.drawStudent(g, rowLeft + 4, rowY + 34, 2, (this.animTick / 10) % 2, this.gameData.students[facility.index].face);
                        // The bounce effect plays only during the first 14 progressTicks of phase
                        // 1. Its frame cycles every two ticks across the frames of sprite 82.
                        if ((this.phase == 1) && (this.progressTicks < 14))
                            this.gameData.sprites.drawFrameAnchored(g, rowLeft + 4 - 1, rowY + 3 + MathUtils.solve1D(16, -6, 17, this.progressTicks), 82, (this.progressTicks / 2) % this.gameData.sprites.frames[82].frameCount(), 66);
                    }
                    else if (this.mode2 == 1)
                    {
                        this.gameData.sprites.drawFrameAnchored(g, panel[7] - 33, rowY, 14, 3, 4);
                        // At max level the icon shifts 2 pixels left. While adSlot[9] is counting,
                        // it rises along the solve1D curve.
                        this.gameData.drawIcon(g, panel[7] - 33 + 5 - (facility.isMaxLevel() ? 2 : 0), rowY + 1 - (adSlot[9] == 0 ? 0 : MathUtils.solve1D(0, 8, 8, adSlot[9] - 1)), facility.level);
                        // The overlay frame index is adSlot[9] - 1. It is skipped once that index
                        // passes the frame count of sprite 70.
                        if ((adSlot[9] != 0) && ((adSlot[9] - 1) < this.gameData.sprites.frames[70].frameCount()))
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
                                int gainX = valueX + 2 + Anim.ease(-10, 0, 5, this.stateTick - 5, 80);
                                g.setColor(0, 0, 255);
                                g.drawStringAt("+" + gain, gainX, lineY);
                            }
                        }
                        int maxValue = facility.priceStep();
                        // A priceStep() of -1 would make a meaningless ratio, so the bar falls
                        // back to a range of 100.
                        if (maxValue == -1) maxValue = 100;
                        // A max-level facility always draws a full 100/100 bar in the other style.
                        if (facility.isMaxLevel()) this.gameData.drawBar(g, barLeft - 2, lineY, valueX - 48 - barLeft + 2, 100, 100, 2);
                        else this.gameData.drawBar(g, barLeft - 2, lineY, valueX - 48 - barLeft + 2, adSlot[1], maxValue, 3);
                        this.gameData.drawStudent(g, rowLeft + 4, rowY + 34, 2, (this.animTick / 10) % 2, this.gameData.students[facility.index].face);
                        if (adSlot[7] > 0) this.gameData.iconSheet.drawFrame(g, rowLeft + 4 - 1, rowY + 34 - 28 + Anim.ease(3, 0, 2, adSlot[7] - 1, 0), 22, 2);
                    }
                }
                if (i < numSlots - 1)
                {
                    g.setRgb(Game.LINE_COLOR);
                    g.drawLine(panel[9] + 2, rowY + 35, panel[7] - 3, rowY + 35);
                }
                rowY += 44;
            }
            int footY = footerY(panel[8]);
            if ((this.mode2 == 0) && (this.phase == 1))
            {
                // The total line is clipped to a 14-pixel band at the footer. The text starts 12
                // pixels lower and is raised by fitLength(progressTicks, 12), so it scrolls up
                // into view.
                g.clipRect(0.0F, footY - 1, 240.0F, 14.0F);
                footY += 12;
                footY -= Game.fitLength(this.progressTicks, 12);
                g.setColor(30, 30, 30);
                g.drawBoldStringF(format("\u5408\u8a08 <co=60,100,200><0></co> \u53d7\u3051\u53d6\u308a\u307e\u3057\u305f!!", formatWithUnit(this.funds, "\u4e07\u5186")), 120.0F, footY, 2);
                g.resetClip();
                // Input is consumed while the result line shows, so taps during the reveal don't
                // reach other handlers.
                InputHandler.consume();
            }
            else if ((this.mode2 == 1) && (this.phase == 1))
            {
                g.clipRect(0.0F, footY - 1, 240.0F, 14.0F);
                footY += 12;
                footY -= Game.fitLength(this.progressTicks, 12);
                g.setColor(30, 30, 30);
                // When values is set, the message depends on which of values[0] and values[1] are
                // positive. Otherwise renownGain alone decides it.
                if (this.values != null)
                {
                    if ((this.values[0] > 0) && (this.values[1] > 0))
                        g.drawBoldStringF(getLabel("\u7a0e\u53ce\u3068\u6587\u5316\u5ea6\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!"), 120.0F, footY, 2);
                    else if (this.values[0] > 0)
                        g.drawBoldStringF(getLabel("\u7a0e\u53ce\u3068\u5e83\u544a\u6599\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!"), 120.0F, footY, 2);
                    else if (this.values[1] > 0)
                        g.drawBoldStringF(getLabel("\u6587\u5316\u5ea6\u3068\u5e83\u544a\u6599\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!"), 120.0F, footY, 2);
                    else
                        g.drawBoldStringF(getLabel("\u304a\u5e97\u306e\u5e83\u544a\u6599\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!"), 120.0F, footY, 2);
                }
                else
                {
                    if (this.renownGain > 0) g.drawBoldStringF(getLabel("\u304a\u5e97\u306e\u77e5\u540d\u5ea6\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!"), 120.0F, footY, 2);
                    else g.drawBoldStringF(getLabel("\u77e5\u540d\u5ea6\u306b\u5f71\u97ff\u306f\u3042\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u2026"), 120.0F, footY, 2);
                }
                g.resetClip();
                InputHandler.consume();
            }
            if (this.showHelp)
            {
                this.gameData.sprites.draw(g, panel[7], panel[2] - 3, 40);
                this.gameData.sprites.frames[40].advance();
            }
            // This screen swallows input every frame, whatever the phase.
            InputHandler.consume();
        }
        else if (this.screenId == 71)
        {
            int[] panel = drawPagedPanel(g, 218, 186, getLabel("\u63a2\u691c\u5730\u57df\u306e\u4e00\u89a7"), 8, 24, 21, 4, this.mode2, this.modes.length);
            int rowLeft = panel[9] + 10;
            int tab = this.mode2;
            drawHeader(g, panel, this.rows.length, 6, 131072);
            int headerY = rowTop(panel[6]);
            g.setColor(60, 100, 200);
            if (tab == 0)
            {
                g.drawStyledString(style(",+15,"), getLabel("\u63a2\u691c\u7387"), panel[7] - 80 + 6, headerY, 4);
                g.drawString(getLabel("\u8cbb\u7528"), panel[7] - 10, headerY, 4);
            }
            else
            {
                g.drawStyledString(style(",-5,"), getLabel("\u63a2\u691c\u56de\u6570"), panel[7] - 80 + 12, headerY, 4);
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
                    g.setRgb(Game.COLOR_SELECTED);
                    g.fillBox(rowLeft + 20 - 1, rowY - 1, panel[7] - 10 + 1, rowY + 12 + 1);
                }
                // The low bits of the region id carry the row index, on top of 0x20000 (131072). A
                // handler can recover i by masking.
                InputHandler.addRegion(g, 11, rowLeft + 20 - 2, rowY - 2, panel[7] - 10 - (rowLeft + 20 - 1) + 3, 16, 0x20000 | i);
                // The selected row switches text colour. The red override for unaffordable cost is
                // set after this and replaces it for that value only.
                int textColor = (this.cursor2 == i) ? Game.TEXT_SELECTED : Game.TEXT_NORMAL;
                g.setRgb(textColor);
                final Stage stage = this.gameData.stages[stageIndex];
                this.gameData.drawSlot(g, rowLeft, rowY - 2, stage.recordId);
                g.drawStyledStringAt(style("10,,+1"), stage.getStageName(course), rowLeft + 20, rowY);
                if (tab == 0)
                {
                    // A best score of 100 or more is drawn as a sprite instead of a percent.
                    if (stage.getBestScore(course) >= 100) this.gameData.sprites.drawAnchored(g, panel[7] - 80, rowY - 2, 52, 4);
                    else g.drawStyledString(style("11,,"), stage.getBestScore(course) + "%", panel[7] - 80 + (isPortrait() ? 0 : 15), rowY, 4);
                    int cost = stage.getScaledValue(course);
                    if (!this.gameData.canAfford(cost)) g.setColor(255, 0, 0);
                    g.drawStyledString(style("11,,"), formatTenThousandDefault(cost), panel[7] - 10, rowY, 4);
                }
                else if (tab == 1)
                {
                    if (stage.counts[course] == 0)
                    {
                        g.setColor(255, 0, 0);
                        g.drawStyledString(style("11,,"), getLabel("\u521d"), panel[7] - 80, rowY, 4);
                    }
                    else
                    {
                        g.setColor(30, 30, 30);
                        g.drawStyledString(style("11,,"), formatLabel("<0>\u56de", stage.counts[course]), panel[7] - 80, rowY, 4);
                    }
                    g.setRgb(textColor);
                    // The star value is spent two at a time across five slots: 2 or more gives a
                    // full star, 1 a half star, 0 or less empty. For example, 7 gives full, full,
                    // full, half, empty.
                    int stars = Stage.ceilDiv(stage.getSlotOffset(course));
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
                if (Game.isActive(this) && (this.cursor2 == i)) this.gameData.sprites.frames[4].draw(g, rowLeft - 12, rowY + 6, this.gameData.sprites.bitmaps);
                rowY += 12 + 7;
            }
            int footY = footerY(panel[8]);
            // The footer reads rows[cursor2], so rows must be non-empty and cursor2 a valid index,
            // even when it lies outside the visible window.
            final Stage selected = this.gameData.stages[this.rows[this.cursor2][0]];
            int selectedCourse = this.rows[this.cursor2][1];
            // The footer shows the figures the current tab's columns leave out: difficulty and
            // count on tab 0, rate and cost on tab 1.
            if (tab == 0)
            {
                g.setColor(60, 100, 200);
                g.drawStringAt(getLabel("\u96e3\u6613\u5ea6"), panel[9], footY);
                int stars = Stage.ceilDiv(selected.getSlotOffset(selectedCourse));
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
                g.drawStringAt(getLabel("\u63a2\u691c\u7387"), panel[9], footY);
                int rate = selected.getBestScore(selectedCourse);
                g.setColor(30, 30, 30);
                if (rate < 100) g.drawStyledString(style(",+15,"), rate + "%", panel[9] + 70, footY, 4);
                else this.gameData.sprites.drawAnchored(g, panel[9] + 70, footY - 2, 52, 4);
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
            int[] panel = drawPagedPanel(g, 218, 186, getLabel("\u53c2\u52a0\u8005\u306e\u9078\u629e"), 8, 24, 21, 4, this.mode2, this.modes.length);
            drawRows(g, panel, this.modes[this.mode2], this.values, 6, this.flags);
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
                    wages += this.gameData.students[this.values[i]].wage();
                    power += this.gameData.students[this.values[i]].stat(4);
                    count++;
                }
            }
            g.setRgb(Game.LINE_COLOR);
            g.drawLine(panel[9] + 1, lineY, panel[7] - 2, lineY);
            lineY += 3;
            g.setColor(60, 100, 200);
            g.drawStyledString(style("10,+2,+1"), getLabel("\u8a08"), left + 1, lineY, 17);
            g.setRgb(Game.LINE_COLOR);
            g.drawLine(left + 14 + (isPortrait() ? 0 : 20), lineY - 3, left + 14 + (isPortrait() ? 0 : 20), lineY - 4 + 19);
            g.drawLine(left + 90, lineY - 3, left + 90, lineY - 4 + 19);
            g.drawLine(panel[7] - 60, lineY - 3, panel[7] - 60, lineY - 4 + 19);
            g.setColor(30, 30, 30);
            // The member count turns red when more are selected than teamSize() allows.
            if (count > teamSize) g.setColor(200, 0, 0);
            g.drawStyledNumber(style("10,+17,+1"), count, left + 85 - 3 - 42, lineY);
            g.setColor(30, 30, 30);
            g.drawStyledString(style("10,-9,+1"), formatLabel(" / <0> \u4eba", teamSize), left + 85 - 3, lineY, 4);
            g.drawStyledNumber(style("10,,+1"), power, panel[7] - 65, lineY);
            // The total is the stage's scaled value at funds plus the summed wages of the selected
            // students.
            int cost = this.currentStage.getScaledValue(this.funds) + wages;
            g.setColor(30, 30, 30);
            if (!this.gameData.canAfford(cost)) g.setColor(200, 0, 0);
            g.drawStyledString(style("10,,+1"), formatTenThousandDefault(cost), panel[7] - 10, lineY, 4);
            int footY = footerY(panel[8]);
            g.setColor(60, 100, 200);
            g.drawStringF(getLabel("\u53c2\u52a0\u3059\u308b\u4eba\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044"), 120.0F, footY, 2);
        }
        else if (this.screenId == 73)
        {
            int[] panel = drawPagedPanel(g, 218, 186, getLabel("\u63a2\u691c\u306e\u5b9f\u65bd"), 8, 8, 21, 4, this.mode2, this.rows.length);
            // mode2 acts as the page index into rows here. drawPagedPanel is given rows.length as
            // the page count.
            final Stage stage = this.gameData.stages[this.rows[this.mode2][0]];
            int course = this.rows[this.mode2][1];
            int imageY = panel[6] + 8;
            int[] frameRect = this.gameData.zoneSprites.frames[0].getFrame(stage.group, 0);
            int imageX = panel[9] + 5;
            int imageWidth = frameRect[4];
            int imageHeight = frameRect[5];
            this.gameData.zoneSprites.drawFrame(g, imageX, imageY, 0, stage.group);
            // Clipping keeps a one-pixel border of the zone image visible around the course
            // sprite.
            g.clipRect((float) (imageX + 1), (float) (imageY + 1), (float) (imageWidth - 2), (float) (imageHeight - 2));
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
            g.drawStyledStringAt(style(",-10,"), getLabel("\u63a2\u691c\u7387"), infoX, infoY);
            int rate = stage.getBestScore(course);
            g.setColor(30, 30, 30);
            if (rate < 100) g.drawString(stage.getBestScore(course) + "%", valueX, infoY, 2);
            else this.gameData.sprites.drawAnchored(g, valueX, imageY - 2, 52, 2);
            infoY += 16;
            g.setColor(60, 100, 200);
            g.drawStyledStringAt(style(",-10,"), getLabel("\u96e3\u6613\u5ea6"), infoX, infoY);
            int stars = Stage.ceilDiv(stage.getSlotOffset(course));
            for (int j = 0; j < 5; j++)
            {
                int starX = valueX - 24 + j * 12;
                this.gameData.sprites.drawFrameAnchored(g, starX, infoY - 1, 68, 0, 2);
                int starFrame = 0;
                if (stars >= 2) starFrame = 2;
                else if (stars == 1) starFrame = 1;
                if (starFrame != 0) this.gameData.sprites.drawFrameAnchored(g, starX, infoY - 1, 68, starFrame, 2);
                stars -= 2;
            }
            infoY += 16;
            g.setColor(60, 100, 200);
            g.drawStyledStringAt(style(",-10,"), getLabel("\u63a2\u691c\u56de\u6570"), infoX, infoY);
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
            g.setRgb(Game.LINE_COLOR);
            g.drawLine(panel[9] + 1, lineY, panel[7] - 1, lineY);
            lineY += 5;
            int teamSize = this.gameData.teamSize();
            for (int i = 0; i < teamSize; i++)
            {
                int unitX = panel[9] + 15 + i * 20;
                int unitY = lineY + 30;
                // Slots past the chosen members show the icon 23 placeholder. This makes the
                // remaining capacity up to teamSize() visible.
                if (i < this.members.length)
                {
                    final Student student = this.gameData.students[this.members[i]];
                    this.gameData.drawUnit(g, unitX, unitY, 3, this.gameData.frameFor(3, this.animTick), student.recordId);
                }
                else
                {
                    this.gameData.iconSheet.draw(g, unitX, unitY, 23);
                }
            }
            int labelX = panel[9] + 100;
            int textY = lineY + 2;
            g.setColor(60, 100, 200);
            g.drawStyledStringAt(style(",-20,"), getLabel("\u53c2\u52a0\u8005 "), labelX, textY);
            g.setColor(30, 30, 30);
            // The two format arguments are joined by a tab, filling <0> and <1>.
            int[] memberRect = drawText(g, format("<0>/<1>\u4eba", this.members.length + "\t" + this.gameData.teamSize()), panel[7] - 10, textY, 4, this.cursor2 == 0, 2, this.cursor2 == 0);
            // Button ids 131072 and 131073 (0x20000 and 0x20001) tell the member button and the
            // start button apart.
            InputHandler.addButton(g, 2, memberRect[0], memberRect[1], memberRect[2], memberRect[3], 131072, RegionStyle.of(256));
            int powerY = textY + 16;
            g.setColor(60, 100, 200);
            g.drawStyledStringAt(style(",-20,"), getLabel("\u63a2\u691c\u529b"), labelX, powerY);
            int power = 0;
            for (int j = 0; j < this.members.length; j++) power += this.gameData.students[this.members[j]].stat(4);
            g.setColor(30, 30, 30);
            g.drawNumberF(power, panel[7] - 10, powerY);
            int totalY = panel[8] - 21;
            g.setRgb(Game.LINE_COLOR);
            g.drawLine(panel[9] + 1, totalY, panel[7] - 1, totalY);
            totalY += 5;
            g.setColor(60, 100, 200);
            g.drawStringAt(getLabel("\u5408\u8a08\u8cbb\u7528"), panel[9] + 40, totalY);
            // The displayed total comes from calcCost, not from the sum shown on the selection
            // screen.
            int cost = this.gameData.calcCost(stage, course, this.members);
            g.setColor(30, 30, 30);
            if (!this.gameData.canAfford(cost)) g.setColor(255, 0, 0);
            g.drawString(formatTenThousandDefault(cost), panel[7] - 40, totalY, 4);
            int footY = footerY(panel[8]);
            if (this.cursor2 == 1) g.setColor(60, 100, 200);
            else g.setColor(0, 0, 0);
            int[] startRect = drawText(g, getLabel("\u63a2\u691c\u3092\u958b\u59cb\u3059\u308b"), 120, footY, 2, this.cursor2 == 1, 10, this.cursor2 == 1);
            InputHandler.addButton(g, 2, startRect[0], startRect[1], startRect[2], startRect[3], 131073, RegionStyle.of(256));
        }
        else if (this.screenId == 74)
        {
            int[] panel = drawPanel(g, 218, 186, format("<0>\u306e\u8abf\u67fb", this.currentStage.getStageName(this.gameData.currentIndex)), 8, 8, 21, 4);
            final Stage stage = this.currentStage;
            final Quest quest = this.owner;
            int viewLeft = panel[9] + 10;
            int viewTop = panel[6] + 30;
            int viewWidth = panel[10] - 20;
            int groundY = viewTop + 42;
            // cursorPos2 must hold an int array here. Index 2 is the world x of the target and
            // index 3 its offset below ground.
            int[] anchorPos = (int[]) this.cursorPos2;
            // The camera centres the target horizontally in the view.
            int scrollX = anchorPos[2] - viewWidth / 2;
            g.clipRect(viewLeft, viewTop, viewWidth, 42.0F);
            // scrolling background and ground tiles
            final int backWidth = this.gameData.fieldSprites.frames[0].getFrame(stage.costIndex, 0)[4];
            // Adding ten tile widths before the modulo keeps the offset non-negative for scrollX
            // above -10 * width. For example, width 64 and scrollX -20 give (640 - 20) % 64 = 44.
            int backOffset = (backWidth * 10 + scrollX) % backWidth;
            // Tiles are drawn across the view width plus one extra tile, so the shifted strip
            // never leaves a gap at the right edge.
            for (int x = 0; x < viewWidth + backWidth; x += backWidth) this.gameData.fieldSprites.drawFrame(g, viewLeft + x - backOffset, viewTop, 0, stage.costIndex);
            final int groundWidth = this.gameData.fieldSprites.frames[1].getFrame(stage.rewardId, 0)[4];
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
            for (int i = 0; i < this.gameData.assignments.length; i++)
            {
                if (this.gameData.assignments[i][1] != 0)
                {
                    final Student student = this.gameData.students[this.gameData.assignments[i][0]];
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
                        frame = this.gameData.frameFor(3, this.animTick);
                    }
                    else if (this.phase == 1)
                    {
                        // Phase 1 runs as a timeline: frame 0 up to tick 5, frame 1 up to 20, a
                        // digging loop up to 58, then frame 1 again.
                        if (this.stateTick < 5)
                        {
                            motion = 15;
                            frame = 0;
                        }
                        else if (this.stateTick < 20)
                        {
                            motion = 15;
                            frame = 1;
                        }
                        else if (this.stateTick < 58)
                        {
                            // The digging loop cycles frames 2, 3, 4, 5 within each ten-tick
                            // block, with the tail 2, 3. Any frame past the sprite's count falls
                            // back to 2.
                            frame = (this.stateTick - 20) % 10 % 4 + 2;
                            if (frame >= this.gameData.fontSheet.frames[15].frameCount()) frame = 2;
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
                        if (this.stateTick < 10)
                        {
                            motion = 15;
                            frame = 1;
                        }
                        else if (this.stateTick < 15)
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
                        if (this.stateTick > 10)
                        {
                            motion = 25;
                            frame = this.gameData.frameFor(25, this.stateTick - 10);
                        }
                    }
                    else if (this.phase == 4)
                    {
                        // In phase 4 units fly apart 20 pixels per tick. Vertically they follow
                        // t*t - 20t, peaking 100 pixels up at tick 10 and back to the start at
                        // tick 20.
                        unitX += (unitCount % 2 * 2 - 1) * 20 * this.stateTick;
                        unitY += (this.stateTick * -20 + this.stateTick * this.stateTick);
                    }
                    int sprite = Game.spriteFor(motion, facing);
                    this.gameData.drawUnit(g, unitX, unitY, sprite, frame, student.recordId);
                    unitCount++;
                }
            }
            int targetX = anchorPos[2] + viewLeft - scrollX;
            int targetY = anchorPos[3] + groundY - 10;
            // searchInfo[0], when present, replaces the default lift of 10 pixels above ground.
            if (this.searchInfo != null) targetY = anchorPos[3] + groundY - this.searchInfo[0];
            if (this.phase == 0)
            {
                this.gameData.fieldSprites.drawFrame(g, targetX, anchorPos[3] + groundY, 19, 0);
                this.gameData.fieldSprites.drawFrame(g, targetX, MathUtils.round(Trig.wave(this.animTick * 20) * 1.0F) + targetY, 12, 0);
            }
            else if (this.phase == 1)
            {
                this.gameData.fieldSprites.drawFrame(g, targetX, anchorPos[3] + groundY, 19, 0);
                this.gameData.fieldSprites.drawFrame(g, targetX, ((digFrame != 0) ? 1 : 0) + targetY, 12, (digFrame != 0) ? 1 : 0);
            }
            else if (this.phase == 2)
            {
                // Phase 2 reads searchInfo without a null check, so it must be set before the
                // phase begins. A positive searchInfo[3] selects the found frames.
                int targetFrame = (this.searchInfo[3] > 0) ? 2 : 0;
                this.gameData.fieldSprites.drawFrame(g, targetX, anchorPos[3] + groundY, 19, (targetFrame == 2) ? 1 : 0);
                this.gameData.fieldSprites.drawFrame(g, targetX, targetY, 12, targetFrame);
            }
            if (this.phase == 3)
            {
                this.gameData.drawCharacter(g, targetX, targetY, this.stateTick, quest);
                // The phase 3 and phase 4 overlay animations play one frame per stateTick and stop
                // after the last frame.
                if (this.stateTick < this.gameData.fieldSprites.frames[15].frameCount()) this.gameData.fieldSprites.drawFrame(g, targetX, targetY, 15, this.stateTick);
            }
            if (this.phase == 4)
            {
                if (this.stateTick < this.gameData.fieldSprites.frames[14].frameCount()) this.gameData.fieldSprites.drawFrame(g, targetX, targetY - 20, 14, this.stateTick);
            }
            g.resetClip();
            g.setColor(83, 62, 47);
            g.drawRect(viewLeft - 1, viewTop - 1, viewWidth + 2, 44.0F);
            if ((this.phase == 3) && (quest.foundStudent != -1))
            {
                // The effect shows only while stateTick is from 12 to 71, and only when a student
                // was found.
                if ((12 <= this.stateTick) && (this.stateTick < 72)) this.gameData.drawEffect(g, targetX, targetY - 30, 19, 20);
            }
            if (this.phase == 0)
            {
                int frameY = viewTop - 6;
                this.gameData.drawButtonFrame(g, frameY, ((isPortrait() ? 0 : 38) + 65));
                int rateY = frameY - 15;
                final int[] rates = computeRates(this.owner, this.itemCount);
                g.setColor(60, 100, 200);
                g.drawStyledStringF(style("11,+15,"), getLabel("\u6210\u529f\u7387"), 125.0F, rateY, 4);
                g.setColor(30, 30, 30);
                if (rates[2] == -1) g.setColor(255, 0, 0);
                else if (rates[2] == 1) g.setColor(0, 0, 255);
                g.drawStyledStringF(style("11,+15,"), rates[0] + "%", 155.0F, rateY, 4);
                int buttonY = panel[8] - 18 - 24;
                // With the item slot selected, actionState is forced to 0, which keeps the
                // highlight and arrow buttons on.
                if (this.cursor2 == 2) this.actionState = 0;
                if (this.actionState == 0)
                {
                    this.confirmPending = true;
                    g.setRgb(Game.COLOR_SELECTED);
                    g.fillRect(131.0F, buttonY - 6 - 15 + 1, 58.0F, 21.0F);
                    InputHandler.addSpriteButton(g, 23, 117 - this.animTick / 10 % 2, buttonY + 5 - 15, this.gameData.sprites.frames[0], 3, 16, RegionStyle.create().inset(30, 30, 25, 25));
                    InputHandler.addSpriteButton(g, 23, this.animTick / 10 % 2 + 200, buttonY + 5 - 15, this.gameData.sprites.frames[0], 1, 18, RegionStyle.create().inset(30, 30, 25, 25));
                }
                g.setColor(60, 100, 200);
                g.drawStyledStringF(style("11,,"), getLabel("\u6d88\u8cbb\u30c7\u30fc\u30bf"), 70.0F, buttonY - 15, 2);
                int choiceY = buttonY + 20;
                for (int i = 0; i < 3; i++)
                {
                    if (i == 0)
                    {
                        this.confirmPending = false;
                        g.setColor(30, 30, 30);
                        int[] runRect = drawChoice(g, getLabel("\u5b9f\u884c\u3059\u308b"), (panel[7] - 125) / 2 + 125, choiceY, (this.cursor2 == 0) && (this.actionState == 1), (this.cursor2 == 0) && (this.actionState == 1));
                        InputHandler.addButton(g, 10, runRect[0], runRect[1], runRect[2], runRect[3], 131072, RegionStyle.of(16).withColor(851969).inset(20, 20, 0, 25));
                    }
                    else if (i == 1)
                    {
                        this.confirmPending = false;
                        g.setColor(30, 30, 30);
                        int[] skipRect = drawChoice(g, getLabel("\u5148\u3078\u9032\u3080"), (panel[9] - 115) / 2 + 115, choiceY, (this.cursor2 == 1) && (this.actionState == 1), (this.cursor2 == 1) && (this.actionState == 1));
                        InputHandler.addButton(g, 10, skipRect[0], skipRect[1], skipRect[2], skipRect[3], 131073, RegionStyle.of(16).withColor(851969).inset(20, 20, 0, 25));
                    }
                    else if (i == 2)
                    {
                        int[] itemRect = drawChoice(g, "     ", (panel[7] - 120) / 2 + 120, choiceY - 35, this.cursor2 == 2, false);
                        InputHandler.addButton(g, 10, itemRect[0], itemRect[1], itemRect[2], itemRect[3], 131074, RegionStyle.create().inset(0, 0, 5, 5));
                    }
                }
                g.setColor(247, 221, 177);
                g.drawRect(130.0F, choiceY - 6 - 15 - 20, 60.0F, 23.0F);
                this.gameData.sprites.drawFrameAt(g, 134.0F, choiceY - 4 - 15 - 20, 79, 0);
                drawItemCount(g, 185, choiceY - 15 - 20, this.itemCount);
                int footY = footerY(panel[8]);
                g.setColor(60, 100, 200);
                if (this.cursor2 == 0) g.drawStringF(getLabel("\u30bf\u30c3\u30c1\u3067\u8abf\u67fb\u3092\u958b\u59cb\u3057\u307e\u3059"), 120.0F, footY, 2);
                else if (this.cursor2 == 1) g.drawStringF(getLabel("\u4eca\u56de\u306f\u8abf\u67fb\u305b\u305a\u306b\u5148\u3078\u9032\u307f\u307e\u3059"), 120.0F, footY, 2);
                else if (this.cursor2 == 2) g.drawStringF(getLabel("\u305f\u304f\u3055\u3093\u4f7f\u3046\u3068\u6210\u529f\u7387\u30a2\u30c3\u30d7\uff01"), 120.0F, footY, 2);
            }
            else if (this.phase == 1)
            {
                int textY = panel[8] - 18 - 24 + 3;
                g.setColor(30, 30, 30);
                g.drawStringF(getLabel("\u8abf\u67fb\u4e2d"), 120.0F, textY, 2);
                textY += 18;
                // Progress counts per mille over 60 ticks. Tick 30 gives 500, and tick 60 fills
                // the bar.
                int progress = this.stateTick * 1000 / 60;
                this.gameData.sprites.drawFrameAt(g, 80.0F, textY, 81, 0);
                this.gameData.drawProgressBar(g, 80, textY, this.gameData.sprites.frames[81], this.gameData.sprites.bitmaps, 1, progress, 1000);
            }
            else if (this.phase == 2)
            {
                int textY = panel[8] - 18 - 24 + 3;
                // The report text is visible only from tick 26 to 59 of phase 2.
                if ((25 < this.stateTick) && (this.stateTick < 60))
                {
                    g.setColor(30, 30, 30);
                    g.drawStringF(getLabel("\u7d50\u679c\u5831\u544a\u3067\u3059.."), 120.0F, textY, 2);
                }
            }
            else if (this.phase == 3)
            {
                int textY = panel[8] - 18 - 24 + 3;
                g.setColor(0, 0, 255);
                g.drawBoldStringF(getLabel("\u8abf\u67fb\u6210\u529f!!"), 120.0F, textY, 2);
                // The follow-up line and its input block start only after tick 25. This gives the
                // headline time to read alone.
                if (25 < this.stateTick)
                {
                    g.setColor(30, 30, 30);
                    g.drawBoldStringF(format("<0>\u3055\u3093\u3092\u767a\u898b\u3057\u307e\u3057\u305f", this.gameData.students[quest.foundStudent].name), 120.0F, textY + 16, 2);
                    InputHandler.consume();
                }
            }
            else if (this.phase == 4)
            {
                int textY = panel[8] - 18 - 24 + 3;
                g.setColor(255, 0, 0);
                g.drawBoldStringF(getLabel("\u8abf\u67fb\u5931\u6557\u2026"), 120.0F, textY, 2);
                if (25 < this.stateTick)
                {
                    g.setColor(30, 30, 30);
                    g.drawStringF(getLabel("\u4f55\u3082\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f"), 120.0F, textY + 16, 2);
                    InputHandler.consume();
                }
            }
            if (this.showHelp)
            {
                this.gameData.sprites.draw(g, panel[7] - 5, panel[2] - 3, 40);
                this.gameData.sprites.frames[40].advance();
            }
        }
        else if (this.screenId == 75)
        {
            final Stage stage = this.gameData.stages[this.gameData.selectedStage];
            int course = this.gameData.currentIndex;
            final int[] panel = drawPanel(g, 198, 166, format("<0>\u306e\u63a2\u691c\u7d50\u679c", stage.getStageName(course)), 8, 24, 8, 0);
            int headerY = rowTop(panel[6]);
            // resultFlags[0] == 0 means the goal line. Otherwise the percent reached is collected
            // over the stage's reward gold; for example, 45 of 180 shows 25%.
            if (this.gameData.resultFlags[0] == 0)
            {
                g.setColor(0, 0, 255);
                g.drawStringF(getLabel("\u30b4\u30fc\u30eb\u306b\u5230\u7740\u3057\u307e\u3057\u305f!!"), 120.0F, headerY, 2);
            }
            else
            {
                int reached = this.gameData.collected * 100 / stage.getRewardGold(course);
                g.setColor(0, 0, 0);
                g.drawStringF(formatLabel("<0>%\u306e\u5730\u70b9\u3067\u64a4\u53ce\u3057\u307e\u3057\u305f", reached), 120.0F, headerY, 2);
            }
            int viewLeft = panel[9] + 0;
            int viewTop = panel[6] + 5;
            int viewWidth = panel[10] + 0;
            g.clipRect(viewLeft, viewTop, viewWidth, 42.0F);
            final int backWidth = this.gameData.fieldSprites.frames[0].getFrame(stage.costIndex, 0)[4];
            // The offset is always zero here because the view does not scroll. The formula mirrors
            // the scrolling view above.
            int backOffset = (backWidth * 10 + 0) % backWidth;
            for (int x = 0; x < viewWidth + backWidth; x += backWidth) this.gameData.fieldSprites.drawFrame(g, viewLeft + x - backOffset, viewTop, 0, stage.costIndex);
            final int groundWidth = this.gameData.fieldSprites.frames[1].getFrame(stage.rewardId, 0)[4];
            int groundOffset = (groundWidth * 10 + 0) % groundWidth;
            for (int x = 0; x < viewWidth + groundWidth; x += groundWidth) this.gameData.fieldSprites.drawFrame(g, viewLeft + x - groundOffset, viewTop + 42, 1, stage.rewardId);
            for (int i = 0; i < this.gameData.assignments.length; i++)
            {
                final Student student = this.gameData.students[this.gameData.assignments[i][0]];
                // Units are spaced 24 pixels apart and centred on x = 120. Three units stand at
                // 96, 120 and 144.
                int unitX = i * 24 + (120 - (this.gameData.assignments.length - 1) * 24 / 2);
                int[] resultFlags = this.gameData.resultFlags;
                int motion;
                int frame;
                // The motion 31 animation is used unless resultFlags[0] is 0, or it is 1 with
                // resultFlags[2] equal to 1.
                if ((resultFlags[0] != 0) && ((resultFlags[0] != 1) || (resultFlags[2] != 1)))
                {
                    motion = 31;
                    frame = this.gameData.frameFor(31, this.stateTick);
                }
                else
                {
                    motion = 25;
                    frame = this.gameData.frameFor(25, this.stateTick);
                }
                this.gameData.drawUnit(g, unitX, viewTop + 42 - 7, motion, frame, student.recordId);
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
                g.pushClip(boxX, boxY, boxWidth, 18.0F);
                if (i == 0)
                {
                    this.gameData.drawSlot(g, labelX, rowY - 2, stage.recordId);
                    g.setColor(60, 100, 200);
                    g.drawStringAt(getLabel("\u63a2\u691c\u7387"), labelX + 25, rowY);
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
                    this.gameData.sprites.drawFrameAnchored(g, labelX + 3, rowY + 11, 82, (this.animTick / 2) % this.gameData.sprites.frames[82].frameCount(), 64);
                    g.setColor(60, 100, 200);
                    g.drawStringAt(getLabel("\u53d6\u5f97\u91d1\u984d"), labelX + 25, rowY);
                    g.setColor(30, 30, 30);
                    g.drawString(formatTenThousandDefault(this.values[0]), valueX, rowY, 4);
                }
                if (i == 2)
                {
                    this.gameData.sprites.drawFrameAnchored(g, labelX, rowY + 11 + 4, 79, 0, 64);
                    g.setColor(60, 100, 200);
                    g.drawStringAt(getLabel("\u53d6\u5f97\uff83\uff9e\uff70\uff80"), labelX + 25, rowY);
                    this.gameData.drawNumber(g, 32, this.values[1], valueX, rowY, 0, 4);
                }
                g.setColor(64, 64, 64);
                // Result rows are revealed in order by cursor2. The current row is covered by
                // stripes every 4 pixels whose height eases from 4 down to 0 after progressTicks
                // 5. Later rows stay fully covered.
                if (this.cursor2 == i)
                {
                    int stripeHeight = Anim.ease(4, 0, 5, this.progressTicks - 5, 0);
                    for (int offset = 0; offset < 18; offset += 4) g.fillRect(boxX, boxY + offset, boxWidth, stripeHeight);
                }
                else if (this.cursor2 < i) g.fillRect(boxX, boxY, boxWidth, 18.0F);
                g.popClip();
            }
            // Once cursor2 passes the last row (3), the help marker is switched on and stays on.
            if (this.cursor2 == 3) this.showHelp = true;
            if (this.showHelp)
            {
                this.gameData.sprites.draw(g, panel[7] - 5, panel[2] - 3, 40);
                this.gameData.sprites.frames[40].advance();
            }
            InputHandler.consume();
        }
        else drawScreen8(g);
    }

}
