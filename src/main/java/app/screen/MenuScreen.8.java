package app.screen;

import app.Game;
import app.game.Badge;
import app.game.CityFacility;
import app.game.CityZone;
import app.game.Event;
import app.game.Facility;
import app.game.Facility2;
import app.game.Inspector;
import app.game.Plot;
import app.game.Quest;
import app.game.Rank;
import app.game.Stage;
import app.viewer.InputHandler;

import map.Building2;
import map.Magazine;
import map.Soldier;
import map.Town;

import ralrarex.android.ui.ac;
import ralrarex.android.ui.p;
import ralrarex.android.ui.t;

public final class MenuScreen extends BaseScene {

    /**
     * Builds a menu from a text resource: one line per entry (split on tabs), each line is
     * "number&label". Every line must hold an "&" with an integer before it, or the parse throws;
     * an empty resource gives empty arrays.
     */
    public static MenuScreen loadFromFile(String resource, String lang) {
        String[] result = ralrarex.android.util.n.a(Game.instance().loadText(resource, lang), "\t", true);

        MenuScreen instance = new MenuScreen();
        instance.assignments = new int[result.length];
        instance.labels = new String[result.length];
        for (int i = 0; i < result.length; i++) {
            // Only the first two "&" fields are used; any further fields on a line are ignored.
            String[] strArray = ralrarex.android.util.n.a(result[i], "&", false);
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
    private void drawScreen5(p g) {
        if (this.screenId == 52) {
            int[] geometry = drawPanelWithIndex(g, 218, 186, getLabel("\u53d6\u6750\u5148\u3092\u9078\u3073\u307e\u3057\u3087\u3046"), 8, 40, 21, 4, this.selectedRow, this.rows.length);
            int x = geometry[9] + 10;
            int[] ids = this.rows[this.selectedRow];
            int headerY = rowYFor(geometry[6]);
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
            int[] frameGeometry = this.gameData.stageFrames.b[0].a(selectedStage == null ? 0 : selectedStage.group, 0);
            int frameWidth = frameGeometry[4];
            int frameY = geometry[6] - 37;
            g.a(this.gameData.stageFrames.a[frameGeometry[1]], geometry[9], frameY, frameGeometry[2], 0, frameGeometry[4], 2);
            int frameY2 = frameY + 2;
            g.a(this.gameData.stageFrames.a[frameGeometry[1]], geometry[9], frameY2, frameGeometry[2], frameGeometry[5] - 35, frameGeometry[4], 35);
            if (selectedStage == null) {
                g.c(230, 230, 230);
                g.g(geometry[9] + 2, frameY2, frameGeometry[4] - 3, 34.0F);
            }
            // The title is centred in the space between the right edge of the frame card and the
            // panel's right edge, geometry[7].
            int titleX = geometry[9] + frameWidth + 5;
            g.c(30, 30, 30);
            g.a(style("11,,"), getLabel("\u53d6\u6750\u5148\u3092\u9078\u3073\u307e\u3057\u3087\u3046"), titleX + (geometry[7] - titleX) / 2,
                    headerY - 16, 2);
            g.c(60, 100, 200);
            g.a(style("11,+10,"), getLabel("\uff89\uff73\uff8a\uff73"), geometry[7] - 70 - 3, headerY, 4);
            g.a(style("11,,"), getLabel("\u8cbb\u7528"), geometry[7] - 10, headerY, 4);
            int rowY = geometry[6] + 9;
            for (int i = 0; i < ids.length; i++) {
                int stageId = ids[i];
                // Filled stages start their highlight 20 pixels further right so the icon column
                // stays unhighlighted; empty rows highlight from x.
                if (this.cursor2 == i) {
                    g.a(Game.highlightImage);
                    if (stageId != -1) {
                        g.h(x + 20 - 1, rowY - 1, geometry[7] - 10 + 1, rowY + 12 + 1);
                    } else {
                        g.h(x - 1, rowY - 1, geometry[7] - 10 + 1, rowY + 12 + 1);
                    }
                }
                // The touch id ORs 0x20000 with the row index, so the input side can recover the
                // row from the low bits.
                InputHandler.drawSlot(g, 10, x + 15, rowY + 2, geometry[7] - 25, 10, 0x20000 | i);
                int fontColor = this.cursor2 == i ? Game.selectedTextColor : Game.textColor;
                g.a(fontColor);
                if (stageId != -1) {
                    Stage st = this.gameData.stages[stageId];
                    this.gameData.drawStageIcon(g, x, rowY - 2, st.recordId);
                    g.a(fontColor);
                    g.a(style("11,,"), st.name, x + 20, rowY);
                    // Never played shows a red marker; level 3 or higher shows a single max
                    // sprite; otherwise the level number is drawn beside a prefix icon shifted 12
                    // pixels left.
                    if (st.playCount == 0) {
                        g.c(255, 0, 0);
                        g.a(style("11,,"), getLabel("\u521d"), geometry[7] - 70, rowY, 4);
                    } else if (st.level >= 3) {
                        this.gameData.sprites.b(g, geometry[7] - 70, rowY + 1, 16, 0, 4);
                    } else {
                        this.gameData.sprites.b(g, geometry[7] - 70 - 12, rowY + 1, 14, 2, 4);
                        this.gameData.drawValue(g, 23, st.level, geometry[7] - 70, rowY + 1, 0, 4);
                    }
                    g.a(fontColor);
                    if (!this.gameData.canAfford(st.cost)) {
                        g.c(255, 0, 0);
                    }
                    g.a(style("11,,"), formatTenThousandDefault(st.cost), geometry[7] - 10, rowY, 4);
                    if (st.isNew) {
                        this.gameData.sprites.a(g, x - 6, rowY - 2 - (!isPortrait() ? 2 : 0), 19);
                        // Drawing a "new" marker records the record id in changedFlags; the new
                        // state is thus noted when the row is shown, not when it is selected.
                        this.changedFlags[st.recordId] = true;
                    }
                }
                // The pointer sprite for the cursor row is drawn only when Game.isAllowed permits,
                // unlike screen 55, which always draws it.
                if (Game.isAllowed(this) && this.cursor2 == i) {
                    this.gameData.sprites.b[4].a(g, x - 12, rowY + 6, this.gameData.sprites.a);
                }
                // Every row is 19 pixels tall, and the same step is used on screens 52 to 61.
                rowY += 19;
            }
            int footerY = footerYFor(geometry[8]);
            g.c(60, 100, 200);
            g.a(style("10,,+1"), formatText("<0>\u3068\u7d44\u5408\u305b =", this.district.name), geometry[9] + 5, footerY);
            Stage cursorStage;
            if (ids[this.cursor2] == -1) {
                cursorStage = null;
            } else {
                cursorStage = this.gameData.stages[ids[this.cursor2]];
            }
            if (cursorStage != null) {
                // The affinity result is shown only after the pairing has been tried; a negative
                // value turns it red, a positive one blue and zero leaves it dark grey.
                if (this.district.triedStage[cursorStage.recordId]) {
                    g.c(30, 30, 30);
                    if (this.district.stageAffinity[cursorStage.recordId] < 0) {
                        g.c(255, 0, 0);
                    } else if (this.district.stageAffinity[cursorStage.recordId] > 0) {
                        g.c(0, 0, 255);
                    }
                    g.a(style("10,,+1"), this.district.getRatingLabelG(cursorStage.recordId), geometry[7] - 5, footerY, 4);
                } else {
                    g.c(128, 128, 128);
                    g.a(style("10,,+1"), getLabel("\u521d\u6311\u6226"), geometry[7] - 5, footerY, 4);
                }
            }
        } else if (this.screenId == 53) {
            int[] geometry = drawPanelWithIndex(g, 218, 186, getLabel("\u7279\u96c6\u30c6\u30fc\u30de\u9078\u629e"), 8, 24, 21, 4, this.selectedRow, this.rows.length);
            int x = geometry[9] + 10;
            int[] ids = this.rows[this.selectedRow];
            int headerY = rowYFor(geometry[6]);
            this.gameData.sprites.a(g, geometry[9] + 10, headerY - 1, 13, this.gameData.facilities2[0].iconId);
            g.c(60, 100, 200);
            g.a(style("10,,+1"), getLabel("\u8cbb\u7528"), geometry[7] - 10, headerY, 4);
            g.a(style("10,+13,+1"), getLabel("\u4eba\u6c17"), geometry[7] - 58 + 6, headerY, 4);
            g.a(style("10,,+1"), getLabel("\uff89\uff73\uff8a\uff73"), geometry[7] - 90 - 3, headerY, 4);
            int rowY = geometry[6] + 9;
            g.c(60, 100, 200);
            for (int i = 0; i < ids.length; i++) {
                int facilityId = ids[i];
                if (this.cursor2 == i) {
                    g.a(Game.highlightImage);
                    g.h(x - 1, rowY - 1, geometry[7] - 10 + 1, rowY + 12 + 1);
                }
                InputHandler.drawSlot(g, 10, x + 15, rowY + 2, geometry[7] - 25, 10, 0x20000 | i);
                int fontColor = this.cursor2 == i ? Game.selectedTextColor : Game.textColor;
                g.a(fontColor);
                if (facilityId != -1) {
                    // Facility ids may carry a multiple of 1000 above the index, so % 1000
                    // recovers the array index; for example 2005 gives index 5.
                    Facility2 fa2 = this.gameData.facilities2[facilityId % 1000];
                    g.a(style("10,-5,+1"), fa2.name, geometry[9] + 15, rowY);
                    if (fa2.playCount == 0) {
                        g.c(255, 0, 0);
                        g.a(style("11,,"), getLabel("\u521d"), geometry[7] - 90, rowY, 4);
                    } else if (fa2.level >= 5) {
                        this.gameData.sprites.b(g, geometry[7] - 90, rowY + 1, 16, 0, 4);
                    } else {
                        this.gameData.sprites.b(g, geometry[7] - 90 - 12, rowY + 1, 14, 2, 4);
                        this.gameData.drawValue(g, 23, fa2.level, geometry[7] - 90, rowY + 1, 0, 4);
                    }
                    g.a(Facility2.popularityColors[fa2.getRate()]);
                    g.a(style("11,,"), Facility2.popularityLabels[fa2.getRate()], geometry[7] - 58, rowY, 4);
                    g.a(fontColor);
                    g.a(style("11,,"), formatTenThousandDefault(fa2.cost), geometry[7] - 10, rowY, 4);
                    if (fa2.isNew) {
                        this.gameData.sprites.a(g, x - 6, rowY - 2 - (!isPortrait() ? 2 : 0), 19);
                        this.changedFlags[fa2.recordId] = true;
                    }
                }
                if (Game.isAllowed(this) && this.cursor2 == i) {
                    this.gameData.sprites.b[4].a(g, x - 12, rowY + 6, this.gameData.sprites.a);
                }
                rowY += 19;
            }
            int footerY = footerYFor(geometry[8]);
            g.c(60, 100, 200);
            g.a(style("10,,+1"), formatText("<0>\u3068\u7d44\u5408\u305b =", this.area.name), geometry[9] + 5, footerY);
            // The footer affinity is shown only for ids below 1000, that is with no thousands
            // part, since id / 1000 == 0 limits it to the plain range.
            if (ids[this.cursor2] != -1 && ids[this.cursor2] / 1000 == 0) {
                Facility2 fa3 = this.gameData.facilities2[ids[this.cursor2] % 1000];
                if (fa3.triedStage[this.area.recordId]) {
                    g.c(30, 30, 30);
                    if (fa3.stageAffinity[this.area.recordId] < 0) {
                        g.c(255, 0, 0);
                    } else if (fa3.stageAffinity[this.area.recordId] > 0) {
                        g.c(0, 0, 255);
                    }
                    g.a(style("10,,+1"), fa3.getRatingLabelG(this.area.recordId), geometry[7] - 5, footerY, 4);
                } else {
                    g.c(128, 128, 128);
                    g.a(style("10,,+1"), getLabel("\u521d\u6311\u6226"), geometry[7] - 5, footerY, 4);
                }
            }
        } else if (this.screenId == 54) {
            int[] geometry = drawPanelWithIndex(g, 218, 186, getLabel("\u7279\u96c6\u30c6\u30fc\u30de\u306e\u5207\u308a\u53e3\u3092\u9078\u629e"), 8,
                    24, 21, 4, this.selectedRow, this.rows.length);
            int x = geometry[9] + 10;
            int[] ids = this.rows[this.selectedRow];
            int headerY = rowYFor(geometry[6]);
            this.gameData.sprites.a(g, geometry[9] + 10, headerY - 1, 13, this.gameData.ranks[0].iconId);
            g.c(60, 100, 200);
            g.a(style("10,,+1"), getLabel("\u8cbb\u7528"), geometry[7] - 10, headerY, 4);
            g.a(style("10,+13,+1"), getLabel("\u4eba\u6c17"), geometry[7] - 58 + 6, headerY, 4);
            g.a(style("10,,+1"), getLabel("\uff89\uff73\uff8a\uff73"), geometry[7] - 90 - 3, headerY, 4);
            int rowY = geometry[6] + 9;
            g.c(60, 100, 200);
            for (int i = 0; i < ids.length; i++) {
                int rankId = ids[i];
                if (this.cursor2 == i) {
                    g.a(Game.highlightImage);
                    g.h(x - 1, rowY - 1, geometry[7] - 10 + 1, rowY + 12 + 1);
                }
                InputHandler.drawSlot(g, 10, x + 15, rowY + 2, geometry[7] - 25, 10, 0x20000 | i);
                int fontColor = this.cursor2 == i ? Game.selectedTextColor : Game.textColor;
                g.a(fontColor);
                if (rankId != -1) {
                    // Rank ids are reduced with % 1000 in the list, but the footer below indexes
                    // ranks with the raw id.
                    Rank fa4 = this.gameData.ranks[rankId % 1000];
                    g.a(style("10,-3,+1"), fa4.name, geometry[9] + 15, rowY);
                    if (fa4.playCount == 0) {
                        g.c(255, 0, 0);
                        g.a(style("11,,"), getLabel("\u521d"), geometry[7] - 90, rowY, 4);
                    } else if (fa4.level >= 5) {
                        this.gameData.sprites.b(g, geometry[7] - 90, rowY + 1, 16, 0, 4);
                    } else {
                        t sprites4 = this.gameData.sprites;
                        int iconX = geometry[7] - 90 - 12;
                        // In landscape the level prefix icon moves 2 pixels right on this screen
                        // only.
                        sprites4.b(g, (!isPortrait() ? 2 : 0) + iconX, rowY + 1, 14, 2, 4);
                        this.gameData.drawValue(g, 23, fa4.level, geometry[7] - 90, rowY + 1, 0, 4);
                    }
                    // Ranks reuse the popularity colour and label tables of Facility2, indexed by
                    // the tier value, so tiers must stay within those tables.
                    g.a(Facility2.popularityColors[fa4.getTierValue()]);
                    g.a(style("11,,"), Facility2.popularityLabels[fa4.getTierValue()], geometry[7] - 58, rowY, 4);
                    g.a(fontColor);
                    g.a(style("11,,"), formatTenThousandDefault(fa4.cost), geometry[7] - 10, rowY, 4);
                    if (fa4.isNew) {
                        this.gameData.sprites.a(g, x - 6, rowY - 2 - (!isPortrait() ? 2 : 0), 19);
                        this.changedFlags[fa4.recordId] = true;
                    }
                }
                if (Game.isAllowed(this) && this.cursor2 == i) {
                    this.gameData.sprites.b[4].a(g, x - 12, rowY + 6, this.gameData.sprites.a);
                }
                rowY += 19;
            }
            int footerY = footerYFor(geometry[8]);
            g.c(60, 100, 200);
            g.a(style("10,,+1"), formatText("<0>\u3068\u7d44\u5408\u305b =", this.district.name), geometry[9] + 5, footerY);
            if (ids[this.cursor2] != -1) {
                Rank fa5 = this.gameData.ranks[ids[this.cursor2]];
                if (this.district.triedRank[fa5.recordId]) {
                    g.c(30, 30, 30);
                    if (this.district.rankAffinity[fa5.recordId] < 0) {
                        g.c(255, 0, 0);
                    } else if (this.district.rankAffinity[fa5.recordId] > 0) {
                        g.c(0, 0, 255);
                    }
                    g.a(style("10,,+1"), this.district.getRatingLabelH(fa5.recordId), geometry[7] - 5, footerY, 4);
                } else {
                    g.c(128, 128, 128);
                    g.a(style("10,,+1"), getLabel("\u521d\u6311\u6226"), geometry[7] - 5, footerY, 4);
                }
            }
        } else if (this.screenId == 55) {
            int[] geometry = drawPanelCenter(g, 218, 186, getLabel("\u5ba3\u4f1d\u65b9\u6cd5"), 8, 24, 21, 4);
            int x = geometry[9] + 10;
            drawHeader(g, geometry, this.itemIds.length, 6, 131072);
            int headerY = rowYFor(geometry[6]);
            g.c(60, 100, 200);
            g.a(getLabel("\u5ba3\u4f1d\u65b9\u6cd5"), geometry[9] + 10, headerY);
            g.c(60, 100, 200);
            g.a(getLabel("\u8cbb\u7528"), geometry[7] - 10, headerY, 4);
            int rowY = geometry[6] + 9;
            // Screen 55 is the only list here that scrolls: it shows at most 6 rows starting at
            // scrollOffset, and cursor2 is compared with the absolute item index, not the visible
            // row.
            int index = this.scrollOffset;
            while (index < this.scrollOffset + 6 && index < this.itemIds.length) {
                int plotId = this.itemIds[index];
                if (this.cursor2 == index) {
                    g.a(Game.highlightImage);
                    g.h(x - 1, rowY - 1, geometry[7] - 10 + 1, rowY + 12 + 1);
                }
                // Touch ids here carry the absolute item index, so a tap on a scrolled row
                // resolves to the right item.
                InputHandler.drawStyledSlot(g, 11, x - 1, rowY - 1, geometry[7] - 10 - x + 2, 14, 0x20000 | index, ralrarex.android.h.h.a(16));
                g.a(this.cursor2 == index ? Game.selectedTextColor : Game.textColor);
                if (plotId != -1) {
                    Plot st2 = this.gameData.plots[plotId];
                    g.a(st2.name, x, rowY);
                    if (!this.gameData.canAfford(st2.cost)) {
                        g.c(255, 0, 0);
                    }
                    g.a(formatTenThousandDefault(st2.cost), geometry[7] - 10, rowY, 4);
                    if (st2.isNew) {
                        this.gameData.sprites.a(g, x - 4, rowY - 2, 19);
                        this.changedFlags[st2.recordId] = true;
                    }
                }
                if (this.cursor2 == index) {
                    this.gameData.sprites.b[4].a(g, x - 12, rowY + 6, this.gameData.sprites.a);
                }
                index++;
                rowY += 19;
            }
            int footerY = footerYFor(geometry[8]);
            g.c(60, 100, 200);
            g.a(getLabel("\u5b9a\u671f\u8cfc\u8aad\u8005\u304c\u5909\u5316\u3057\u307e\u3059"), 120.0F, footerY, 2);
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
            int headerY = rowYFor(geometry[6]);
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
                selectedFacility = b != null ? b.getFacility() : null;
            } else {
                selectedFacility = ids[this.cursor2] != -1 ? this.gameData.facilities[ids[this.cursor2]] : null;
                b = null;
            }
            g.c(60, 100, 200);
            g.a(getLabel("\u7a7a\u304d\u5730"), x - 10, headerY);
            if (this.screenId == 59) {
                g.c(30, 30, 30);
                // Free land is landTotal minus landUsed. Screen 59 shows the selected building's
                // area as a blue gain, since removing it would free space; screen 57 shows it as a
                // red cost and turns the free count red when building would go past the total.
                g.b((long) (this.gameData.town.landTotal - this.gameData.town.landUsed), (float) (x + 50), (float) headerY);
                if (selectedFacility != null) {
                    g.c(0, 0, 255);
                    g.a("+" + selectedFacility.area, x + 50 + 5, headerY);
                }
            } else {
                g.c(30, 30, 30);
                if (selectedFacility != null && this.gameData.town.landUsed + selectedFacility.area > this.gameData.town.landTotal) {
                    g.c(255, 0, 0);
                }
                g.a(style(",+10,"), this.gameData.town.landTotal - this.gameData.town.landUsed, x + 50, headerY);
                if (selectedFacility != null) {
                    g.c(255, 0, 0);
                    g.a(style(",+10,"), "-" + selectedFacility.area, x + 50 + 5, headerY);
                }
            }
            if (sortMode == 2) {
                g.c(60, 100, 200);
                g.a(getLabel("\u7a0e\u53ce"), geometry[7] - 10, headerY, 4);
            } else if (sortMode == 0) {
                g.c(60, 100, 200);
                g.a(getLabel("\u5efa\u8a2d"), geometry[7] - 80 + 6, headerY, 4);
                g.a(getLabel("\u8cbb\u7528"), geometry[7] - 10, headerY, 4);
            } else if (sortMode == 1) {
                g.c(60, 100, 200);
                g.a(getLabel("\u7acb\u9000\u304d\u6599"), geometry[7] - 10, headerY, 4);
            } else if (sortMode == 3) {
                // Badge columns are drawn right to left from geometry[7] - 35 in steps of 21
                // pixels, with the badge array reversed so the last badge sits rightmost. Every
                // odd column gets a pale background band.
                for (int column = 0; column < this.gameData.badges.length; column++) {
                    Badge bg2 = this.gameData.badges[this.gameData.badges.length - 1 - column];
                    int columnX = geometry[7] - 35 - column * 21;
                    this.gameData.sprites.b(g, columnX, headerY - 2, 54, bg2.iconId, 4);
                    if (column % 2 == 1) {
                        g.c(230, 250, 255);
                        g.h(columnX - 15 - 4, geometry[6] + 1, columnX + 4, geometry[8]);
                    }
                }
                g.c(60, 100, 200);
                g.a(getLabel("\u7a0e\u53ce "), geometry[7] - 1, headerY, 4);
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
                    facilityData2 = b != null ? b.getFacility() : null;
                } else {
                    facilityData2 = ids[i] != -1 ? this.gameData.facilities[ids[i]] : null;
                }
                if (this.cursor2 == i) {
                    g.a(Game.highlightImage);
                    g.h(x + 20 - 1, rowY - 1, geometry[7] - 10 + 1, rowY + 12 + 1);
                }
                InputHandler.drawSlot(g, 10, x + 15, rowY + 2, geometry[7] - 25, 10, 0x20000 | i);
                int fontColor = this.cursor2 == i ? Game.selectedTextColor : Game.textColor;
                g.a(fontColor);
                // A building with a non-zero state is under way, so a progress bar is drawn under
                // its row.
                if (b != null && b.state != 0) {
                    int barX = x + 20 - 2;
                    int barWidth = geometry[7] - 10 - barX + 2;
                    Game.drawBadgeSlot(g, barX, rowY + 13, barWidth, 3, b);
                }
                if (facilityData2 != null) {
                    if (sortMode == 2) {
                        this.gameData.drawFacilityIcon(g, x, rowY, facilityData2);
                        g.a(fontColor);
                        // In sort modes 2 and 1 b.getName() is called; these modes rely on b being
                        // non-null, which holds on screen 59, where b is filled in.
                        g.a(style("11,,"), b.getName(), x + 20, rowY);
                        // A price of -1 means the facility yields no tax, so a dash placeholder is
                        // shown instead.
                        if (facilityData2.priceAt() == -1) {
                            g.c(128, 128, 128);
                            g.a("----", geometry[7] - 10, rowY, 4);
                        } else if (!isPortrait()) {
                            g.a(style("11,,"), formatTenThousandDefault(b.taxAmount), geometry[7] - 10, rowY, 4);
                        } else {
                            g.a(formatMoneyShort(b.taxAmount), geometry[7] - 10, rowY, 4);
                        }
                    } else if (sortMode == 0) {
                        this.gameData.drawFacilityIcon(g, x, rowY, facilityData2);
                        g.a(fontColor);
                        if (this.gameData.town.landUsed + facilityData2.area > this.gameData.town.landTotal) {
                            g.c(255, 0, 0);
                        }
                        g.a(style("11,,"), facilityData2.name, x + 20, rowY);
                        int builtCount = this.gameData.town.countSlotsOfType(facilityData2.recordId);
                        if (builtCount > 0) {
                            this.gameData.drawValue(g, 35, builtCount, geometry[7] - 80, rowY + 1, 0, 4);
                        }
                        int cost = facilityData2.cost;
                        if (!this.gameData.hasEnough(cost)) {
                            g.c(255, 0, 0);
                        }
                        // Landscape shows the full ten-thousand format; portrait uses the short
                        // money form to fit the narrower width.
                        if (!isPortrait()) {
                            g.a(style("11,,"), formatTenThousandDefault(cost), geometry[7] - 10, rowY, 4);
                        } else {
                            g.a(formatMoneyShort(cost), geometry[7] - 10, rowY, 4);
                        }
                    } else if (sortMode == 1) {
                        this.gameData.drawFacilityIcon(g, x, rowY, facilityData2);
                        // Flag 16 marks facilities that can be evicted; others are greyed out and
                        // show a dash instead of a fee.
                        if (!facilityData2.hasFlag(16)) {
                            fontColor = p.a(128, 128, 128);
                        }
                        g.a(fontColor);
                        g.a(style("11,,"), b.getName(), x + 20, rowY);
                        if (facilityData2.hasFlag(16)) {
                            int fee = facilityData2.evictionFee();
                            if (!this.gameData.hasEnough(fee)) {
                                g.c(255, 0, 0);
                            }
                            if (!isPortrait()) {
                                g.a(style("11,,"), formatTenThousandDefault(fee), geometry[7] - 10, rowY, 4);
                            } else {
                                g.a(formatMoneyShort(fee), geometry[7] - 10, rowY, 4);
                            }
                        } else {
                            g.a("----", geometry[7] - 10, rowY, 4);
                        }
                    } else if (sortMode == 3) {
                        this.gameData.drawFacilityIconMarked(g, x, rowY, facilityData2, true);
                        for (int column = 0; column < this.gameData.badges.length; column++) {
                            Badge bg2 = this.gameData.badges[this.gameData.badges.length - 1 - column];
                            if (facilityData2.badgeValue(bg2.recordId) != -1) {
                                int columnX = geometry[7] - 35 - column * 21;
                                this.gameData.sprites.b(g, columnX, rowY, 72, facilityData2.badgeValue(bg2.recordId), 4);
                            }
                        }
                        if (facilityData2.priceAt() != -1) {
                            this.gameData.sprites.b(g, geometry[7] - 5, rowY, 72, facilityData2.priceAt(), 4);
                        }
                    }
                    if (facilityData2.isNew) {
                        this.gameData.sprites.a(g, x - 6, rowY - 2, 19);
                        this.changedFlags[facilityData2.recordId] = true;
                    }
                }
                if (Game.isAllowed(this) && this.cursor2 == i) {
                    this.gameData.sprites.b[4].a(g, x - 12, rowY + 6, this.gameData.sprites.a);
                }
                rowY += 19;
            }
            // In badge mode a vertical divider separates the badge grid from the tax column, 28
            // pixels from the right edge.
            if (sortMode == 3) {
                g.a(Game.dividerImage);
                g.c(geometry[7] - 28, geometry[6] + 1, geometry[7] - 28, geometry[8] - 1);
            }
            int footerY = footerYFor(geometry[8]);
            CityFacility facilityData;
            // The cursor entry is resolved again here because b was reused by the row loop and now
            // holds the last row's value.
            if (this.screenId == 59) {
                if (ids[this.cursor2] != -1) {
                    b = (Building2) this.gameData.town.facilities.elementAt(ids[this.cursor2]);
                } else {
                    b = null;
                }
                facilityData = b != null ? b.getFacility() : null;
            } else {
                facilityData = ids[this.cursor2] != -1 ? this.gameData.facilities[ids[this.cursor2]] : null;
            }
            if (sortMode == 2) {
                int badgeY = footerY + 1;
                if (facilityData != null) {
                    int shown = 0;
                    for (int column = 0; column < this.gameData.badges.length; column++) {
                        // In tax mode only badges with a value are drawn, packed left into 4 slots
                        // by the shown count; a facility with more than four valued badges would
                        // overflow those slots.
                        if (facilityData.badgeValue(column) != -1) {
                            int[] bounds = this.gameData.columnBounds(geometry[9] + 5, geometry[7] - 5, 0, shown, 4);
                            this.gameData.sprites.a(g, bounds[0], badgeY - 2, 54, this.gameData.badges[column].iconId);
                            int valueX = bounds[0] + 16;
                            this.gameData.sprites.b(g, (bounds[1] - valueX) / 2 + valueX, badgeY + 1, 72, facilityData.badgeValue(column), 2);
                            shown++;
                        }
                    }
                }
                g.c(60, 100, 200);
                g.a(getLabel("\u7acb\u9000\u304d\u6599"), geometry[7] - 55, footerY, 4);
                g.c(30, 30, 30);
                // The fee is shown only when there is a placed building; b is null on screen 57
                // and for empty rows.
                if (b != null) {
                    if (!facilityData.hasFlag(16)) {
                        g.a("----", geometry[7], footerY, 4);
                    } else {
                        int fee = facilityData.evictionFee();
                        if (!this.gameData.hasEnough(fee)) {
                            g.c(255, 0, 0);
                        }
                        if (!isPortrait()) {
                            g.a(formatTenThousandDefault(fee), geometry[7], footerY, 4);
                        } else {
                            g.a(formatMoneyShort(fee), geometry[7], footerY, 4);
                        }
                    }
                }
            } else if (sortMode != 0 && sortMode != 1) {
                if (sortMode == 3) {
                    g.c(30, 30, 30);
                    if (facilityData != null) {
                        if (this.gameData.town.landUsed + facilityData.area > this.gameData.town.landTotal) {
                            g.c(255, 0, 0);
                        }
                        g.a(facilityData.name, geometry[9] + 10, footerY);
                    }
                    if (this.screenId == 59) {
                        g.c(60, 100, 200);
                        g.a(getLabel("\u7acb\u9000\u304d\u6599"), geometry[7] - 55, footerY, 4);
                        g.c(30, 30, 30);
                        if (b != null) {
                            if (!facilityData.hasFlag(16)) {
                                g.a("----", geometry[7], footerY, 4);
                            } else {
                                int fee = facilityData.evictionFee();
                                if (!this.gameData.hasEnough(fee)) {
                                    g.c(255, 0, 0);
                                }
                                if (!isPortrait()) {
                                    g.a(formatTenThousandDefault(fee), geometry[7], footerY, 4);
                                } else {
                                    g.a(formatMoneyShort(fee), geometry[7], footerY, 4);
                                }
                            }
                        }
                    } else {
                        g.c(60, 100, 200);
                        g.a(style(",-10,"), getLabel("\u8cbb\u7528"), geometry[7] - 55, footerY, 4);
                        g.c(30, 30, 30);
                        if (facilityData != null) {
                            if (!this.gameData.canAfford(facilityData.cost)) {
                                g.c(255, 0, 0);
                            }
                            g.a(formatTenThousandDefault(facilityData.cost), geometry[7], footerY, 4);
                        }
                    }
                }
            } else {
                int badgeY = footerY + 1;
                for (int column = 0; column < this.gameData.badges.length; column++) {
                    int[] bounds = this.gameData.columnBounds(geometry[9] + 5, geometry[7] - 5, 0, column, this.gameData.badges.length);
                    this.gameData.sprites.a(g, bounds[0], badgeY - 2, 54, this.gameData.badges[column].iconId);
                    if (facilityData != null && facilityData.badgeValue(column) != -1) {
                        int valueX = bounds[0] + 16;
                        this.gameData.sprites.b(g, (bounds[1] - valueX) / 2 + valueX, badgeY + 1, 72, facilityData.badgeValue(column), 2);
                    }
                }
            }
        } else if (this.screenId == 58) {
            int[] geometry = drawPanelWithIndex(g, 192, 171, getLabel("\u304a\u5e97\u306e\u8a98\u81f4"), 8, 24, 21, 4, this.selectedRow, this.itemIds.length);
            int x = geometry[9] + 10;
            // Screens 58 and 60 page through itemIds with selectedRow, one facility per page.
            CityFacility tf3 = this.gameData.facilities[this.itemIds[this.selectedRow]];
            int headerY = rowYFor(geometry[6]);
            this.gameData.drawFacilityIcon(g, geometry[9] + 3, headerY, tf3);
            g.c(30, 30, 30);
            g.a(tf3.name, 110.0F, headerY, 2);
            t sprites7 = this.gameData.sprites;
            int gradeIconX = geometry[7] - 15;
            sprites7.b(g, (tf3.isSpecial() ? -15 : 0) + gradeIconX, headerY, 14, 0, 4);
            this.gameData.drawGrade(g, geometry[7], headerY + 1, tf3.grade, 4);
            int rowY = geometry[6] + 10;
            if (tf3.isNew) {
                this.gameData.sprites.a(g, x - 8, rowY - 9, 19);
            }
            g.c(60, 100, 200);
            g.a(style("11,-5,"), getLabel("\u9762\u7a4d"), x, rowY);
            g.c(30, 30, 30);
            this.gameData.drawValue(g, 33, tf3.area, (!isPortrait() ? 5 : 0) + 110, rowY, 0, 4);
            int taxY = rowY + 20;
            g.c(60, 100, 200);
            g.a(style("11,-5,"), getLabel("\u7a0e\u53ce"), x, taxY);
            g.c(30, 30, 30);
            t taxSprites = this.gameData.sprites;
            int taxX = (!isPortrait() ? 5 : 0) + 112;
            taxSprites.b(g, taxX, taxY, 72, tf3.priceAt(), 4);
            int periodY = taxY + 20;
            g.c(60, 100, 200);
            g.a(style("11,-5,"), getLabel("\u671f\u9593"), x, periodY);
            String months = "";
            // Duration is stored in weeks and shown as months of 4 weeks plus leftover weeks; for
            // example 10 weeks gives 2 months and 2 weeks, 8 gives only 2 months, and 3 gives only
            // 3 weeks.
            if (tf3.durationWeeks / 4 > 0) {
                months = formatLabel("<0>\u30f6\u6708", tf3.durationWeeks / 4);
            }
            String period = tf3.durationWeeks % 4 > 0
                    ? (months.length() > 0 ? months + getLabel("\u3068") : months) + formatLabel("<0>\u9031\u9593", tf3.durationWeeks % 4) : months;
            g.c(30, 30, 30);
            ac periodFont = style("11,,");
            g.a(periodFont, period, (!isPortrait() ? 5 : 0) + 110, periodY, 4);
            int buildY = periodY + 20;
            g.c(60, 100, 200);
            g.a(style("11,-5,"), getLabel("\u5efa\u8a2d"), x, buildY);
            int builtCount = this.gameData.town.countSlotsOfType(tf3.recordId);
            if (builtCount == 0) {
                g.c(0, 0, 255);
                ac font = style("11,,");
                String text = getLabel("\u306a\u3057");
                g.a(font, text, (!isPortrait() ? 5 : 0) + 110, buildY, 4);
            } else {
                g.c(30, 30, 30);
                ac font = style("11,,");
                String text = formatLabel("<0>\u4ef6", builtCount);
                g.a(font, text, (!isPortrait() ? 5 : 0) + 110, buildY, 4);
            }
            // Badge rows share their y with the attribute rows on the left, both starting at rowY
            // and stepping 20, so the two columns line up; the dividers are then drawn at the
            // final rowY.
            for (int i = 0; i < tf3.badgeValues.length; i++) {
                Badge bg3 = this.gameData.badges[i];
                this.gameData.sprites.a(g, 130 - (!isPortrait() ? 5 : 0), rowY - 2, 54, bg3.iconId);
                g.c(60, 100, 200);
                g.a(style("11,-5,"), bg3.name, 150.0F, rowY);
                if (tf3.badgeValue(i) != -1) {
                    t badgeSprites = this.gameData.sprites;
                    int valueX = geometry[7] - 10;
                    badgeSprites.b(g, (!isPortrait() ? 5 : 0) + valueX, rowY + 1, 72, tf3.badgeValue(i), 4);
                }
                rowY += 20;
            }
            g.a(Game.dividerImage);
            g.c(120.0F, geometry[6] + 1, 120.0F, rowY - 2);
            g.c(geometry[9] + 1, rowY - 2, geometry[7] - 1, rowY - 2);
            int costY = geometry[8] - 16;
            g.c(60, 100, 200);
            g.a(style("11,-5,"), getLabel("\u8a98\u81f4\u8cbb\u7528"), 115.0F, costY, 4);
            int cost = tf3.cost;
            g.c(30, 30, 30);
            if (!this.gameData.hasEnough(cost)) {
                g.c(255, 0, 0);
            }
            if (!isPortrait()) {
                g.a(style("11,+15,"), formatTenThousandDefault(tf3.cost), 175.0F, costY, 4);
            } else {
                g.a(formatMoneyShort(tf3.cost), 175.0F, costY, 4);
            }
            int footerY = footerYFor(geometry[8]);
            // The start button is greyed when land runs out, money falls short, or the commercial
            // count has reached the Town.categoryCode() limit; it is still drawn and given a box
            // either way.
            boolean noSpace = this.screenId == 58 && this.gameData.town.landUsed + tf3.area > this.gameData.town.landTotal;
            g.c(0, 0, 0);
            if (!noSpace && this.gameData.hasEnough(cost)) {
                int shopCount = this.gameData.town.countCommercial();
                if (shopCount >= Town.categoryCode()) {
                    g.c(128, 128, 128);
                }
            } else {
                g.c(128, 128, 128);
            }
            int[] button = layoutText(g, getLabel("\u8a98\u81f4\u3092\u958b\u59cb\u3059\u308b"), 120, footerY, 2, true, 10, true);
            InputHandler.drawBox(g, button[0], button[1], button[2], button[3]);
        } else if (this.screenId == 60) {
            int[] geometry = drawPanelWithIndex(g, 192, 171, getLabel("\u304a\u5e97\u306e\u9078\u629e"), 8, 24, 21, 4, this.selectedRow, this.itemIds.length);
            int x = geometry[9] + 10;
            Building2 b2 = (Building2) this.gameData.town.facilities.elementAt(this.itemIds[this.selectedRow]);
            CityFacility tf4 = b2.getFacility();
            int headerY = rowYFor(geometry[6]);
            this.gameData.drawFacilityIcon(g, geometry[9] + 3, headerY, tf4);
            g.c(30, 30, 30);
            g.a(b2.getName(), 110.0F, headerY, 2);
            t sprites8 = this.gameData.sprites;
            int gradeIconX = geometry[7] - 15;
            sprites8.b(g, (tf4.isSpecial() ? -15 : 0) + gradeIconX, headerY, 14, 0, 4);
            this.gameData.drawGrade(g, geometry[7], headerY + 1, tf4.grade, 4);
            int rowY = geometry[6] + 10;
            if (tf4.isNew) {
                this.gameData.sprites.a(g, x - 8, rowY - 9, 19);
            }
            g.c(60, 100, 200);
            g.a(style("11,-5,"), getLabel("\u9762\u7a4d"), x, rowY);
            g.c(30, 30, 30);
            this.gameData.drawValue(g, 33, tf4.area, (!isPortrait() ? 5 : 0) + 110, rowY, 0, 4);
            int taxY = rowY + 20;
            g.c(60, 100, 200);
            g.a(style("11,-5,"), getLabel("\u7a0e\u53ce"), x, taxY);
            if (tf4.priceAt() == -1) {
                g.c(128, 128, 128);
                ac font = style("11,,");
                String text = getLabel("\u306a\u3057");
                g.a(font, text, (!isPortrait() ? 5 : 0) + 110, taxY, 4);
            } else {
                g.c(30, 30, 30);
                t taxSprites = this.gameData.sprites;
                int taxX = (!isPortrait() ? 5 : 0) + 112;
                taxSprites.b(g, taxX, taxY, 72, tf4.priceAt(), 4);
            }
            int paidY = taxY + 20;
            g.c(60, 100, 200);
            g.a(style("11,-5,"), getLabel("\u7d0d\u7a0e"), x, paidY);
            if (tf4.priceAt() == -1) {
                g.c(128, 128, 128);
                g.a("----", (!isPortrait() ? 5 : 0) + 110, paidY, 4);
            } else {
                g.c(30, 30, 30);
                if (!isPortrait()) {
                    g.a(formatTenThousandDefault(b2.taxAmount), 110.0F, paidY, 4);
                } else {
                    g.a(formatMoneyShort(b2.taxAmount), 110.0F, paidY, 4);
                }
            }
            int sameY = paidY + 20;
            g.c(60, 100, 200);
            g.a(style("11,-5,"), getLabel("\u540c\u7a2e"), x, sameY);
            int sameCount = this.gameData.town.countSlotsOfType(tf4.recordId);
            g.c(30, 30, 30);
            g.a(style("11,+5,"), formatLabel("<0>\u4ef6", sameCount), 110.0F, sameY, 4);
            for (int i = 0; i < tf4.badgeValues.length; i++) {
                Badge bg5 = this.gameData.badges[i];
                this.gameData.sprites.a(g, 130 - (!isPortrait() ? 5 : 0), rowY - 2, 54, bg5.iconId);
                g.c(60, 100, 200);
                g.a(style("11,-5,"), bg5.name, 150.0F, rowY);
                if (tf4.badgeValue(i) != -1) {
                    t badgeSprites = this.gameData.sprites;
                    int valueX = geometry[7] - 10;
                    badgeSprites.b(g, (!isPortrait() ? 5 : 0) + valueX, rowY + 1, 72, tf4.badgeValue(i), 4);
                }
                rowY += 20;
            }
            g.a(Game.dividerImage);
            g.c(120.0F, geometry[6] + 1, 120.0F, rowY - 2);
            g.c(geometry[9] + 1, rowY - 2, geometry[7] - 1, rowY - 2);
            int costY = geometry[8] - 16;
            int fee = tf4.evictionFee();
            // The eviction fee is offered only for an idle building (state 0) that has flag 16.
            if (b2.state == 0 && tf4.hasFlag(16)) {
                g.c(60, 100, 200);
                g.a(style("11,-5,"), getLabel("\u7acb\u9000\u304d\u6599"), 115.0F, costY, 4);
                g.c(30, 30, 30);
                if (!this.gameData.hasEnough(fee)) {
                    g.c(255, 0, 0);
                }
                if (!isPortrait()) {
                    g.a(style("11,+15,"), formatTenThousandDefault(fee), 175.0F, costY, 4);
                } else {
                    g.a(formatMoneyShort(fee), 175.0F, costY, 4);
                }
            }
            int footerY = footerYFor(geometry[8]);
            g.c(0, 0, 0);
            // State 1 is the invitation in progress and state 2 the eviction in progress; the
            // percentage is elapsed * 100 / duration in integer division, so for example 30 of 120
            // gives 25. A zero duration would throw here.
            if (b2.state == 1) {
                g.c(30, 30, 30);
                g.a(formatLabel("\u304a\u5e97\u306e\u8a98\u81f4\u4e2d...<0>%", b2.elapsed * 100 / b2.duration), 120.0F, footerY, 2);
            } else if (b2.state == 2) {
                g.c(30, 30, 30);
                g.a(formatLabel("\u7acb\u9000\u304d\u4ea4\u6e09\u4e2d...<0>%", b2.elapsed * 100 / b2.duration), 120.0F, footerY, 2);
            } else if (tf4.hasFlag(16)) {
                if (this.gameData.hasEnough(fee)) {
                    int shopCount = this.gameData.town.countCommercial();
                    if (shopCount >= Town.categoryCode()) {
                        g.c(128, 128, 128);
                    }
                } else {
                    g.c(128, 128, 128);
                }
                // This colour call comes after the grey set above, so the button text is always
                // drawn in the accent colour.
                g.c(60, 100, 200);
                int[] button = layoutText(g, getLabel("\u7acb\u9000\u304d\u958b\u59cb\u3059\u308b"), 120, footerY, 2, true, 10, true);
                InputHandler.drawBox(g, button[0], button[1], button[2], button[3]);
            } else {
                g.c(60, 100, 200);
                g.b(tf4.description, 120.0F, footerY, 2);
            }
        } else if (this.screenId == 61) {
            // The popup title and animation depend on the building state: state 1 uses the build
            // wording and animation 39, any other state the removal wording and animation 38.
            String title = this.detailReturnScreenId.state == 1
                    ? formatText("<0>\u306e\u5efa\u8a2d", this.detailReturnScreenId.getName())
                    : formatText("<0>\u306e\u64a4\u53bb", this.detailReturnScreenId.getName());
            int[] frame = this.gameData.popupSprites.b[27].a(0, 0);
            int width = frame[4];
            int height = frame[5];
            int left = 120 - width / 2;
            int top = 120 - height / 2;
            this.gameData.popupSprites.a(g, left, top, 27, 0);
            int animationId;
            if (this.detailReturnScreenId.state == 1) {
                animationId = 39;
            } else {
                animationId = 38;
            }
            // ageGroup advances once per draw; dividing by 4 makes each animation frame last four
            // draws, wrapping by the frame count.
            this.gameData.popupSprites.a(g, left + 10, top + 29, animationId, this.ageGroup / 4 % this.gameData.popupSprites.b[animationId].f());
            g.c(255, 0, 51);
            g.a(style("11,,"), title, width / 2 + left, top + 6, 2);
            this.ageGroup++;
            // The bar frame goes through 0, then 1 from draw 10, then 2 from draw 15, and stays
            // there.
            int barFrame = this.ageGroup < 10 ? 0 : this.ageGroup < 15 ? 1 : 2;
            this.gameData.popupSprites.a(g, left + 20, top + height - 8, 28, barFrame);
            g.c(60, 100, 200);
            // Duration is turned into weeks by * 540 / 86400, that is duration / 160 in integer
            // division; for example 1600 gives 10 weeks.
            g.a(style("11,,"), formatLabel("<0>\u9031\u5f8c\u306b\u5b8c\u4e86\u3057\u307e\u3059", this.detailReturnScreenId.duration * 540 / 86400),
                    width / 2 + left + 10, top + height - 8 - 12, 2);
            // Touch areas are cleared so this popup takes all input; only the close sprite drawn
            // next stays active.
            InputHandler.clearTouchAreas();
            this.gameData.sprites.a(g, left + width - 11, top + height - 10, 40);
            this.gameData.sprites.b[40].g();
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
        if (ralrarex.android.util.h.a()) {
        }
        return null;
    }

    public Facility screen02Parent;

    public Quest quest;

    public int[] itemIds;

    public int[] screen07Items;

    public int[][] rows;

    public int[] modes;

    public int index2;

    public int screen10PopupId;

    private int[][] entries;

    private boolean[] changedFlags;

    private int scrollOffset;

    private int ageGroup;

    private int[] assignments;

    private int[] amounts;

    private String[] labels;

    public int selectedIndex;

    public int actionCode;

    public boolean showHelp;

    public String title3;

    public String[] labels2;

    public int selectedRow;

    public Magazine screen00Create;

    public Soldier screen04Create;

    public Event spriteSheet;

    public Stage area;

    public Facility2 district;

    public Rank agency;

    public Inspector inspector;

    public CityZone gameView;

    public Building2 detailReturnScreenId;

    public boolean alive;

    public int screenId;

    private int cursor2;

    private int anchor;

    private int countB;

}
