package app.screen;

import app.Game;
import app.game.Badge;
import app.game.CityFacility;
import app.game.CityUpgrade;
import app.game.CityZone;
import app.game.Event;
import app.game.Facility;
import app.game.Facility2;
import app.game.Mission;
import app.game.Plot;
import app.game.Quest;
import app.game.Rank;
import app.game.Research;
import app.game.Stage;
import app.game.Student;
import java.util.Vector;
import ralrarex.android.gesture.RegionStyle;
import ralrarex.android.math.Interpolator;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.Lang;
import map.Magazine;
import map.Soldier;
import map.Town;
import app.viewer.InputHandler;

public final class MenuScreen extends BaseScene {
   /**
    * The two choices are separated by a tab.
    */
   public static final String headerText = Lang.translate("はい\tいいえ");
   /**
    * The label order is the category order for the settings index.
    */
   protected static final String[] categoryLabels = new String[]{Lang.translate("画面"), Lang.translate("\uff7d\uff8b\uff9f\uff70\uff84\uff9e"), Lang.translate("BGM"), Lang.translate("効果音")};
   public Facility host;
   public Mission animTable;
   public Quest owner;
   public int targetId;
   public int[] itemIds;
   public int[][] rows;
   public int[][][] adSlots;
   public int[] modes;
   public Vector entries;
   public boolean[] flags;
   public int subState;
   private String[] choiceLabels;
   private int faceIndex;
   private boolean confirmed;
   private boolean[] changedFlags;
   private int scrollOffset;
   private int animTick;
   private int ageGroup;
   private int[] assignments;
   private SpriteSet[] widgets;
   public int selectedIndex;
   public int count;
   public int mode2;
   public boolean showHelp;
   public String title3;
   public String[] labels2;
   public int selectedRow;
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
   public CityUpgrade effectSet;
   public int lastState = 0;
   public boolean alive;
   public int screenId;
   private int cursor;
   private int subCursor;

   private void drawScreen4(Graphics g) {
      // All ten ids share this announcement layout. Only the title, picture and message differ.
      if (this.screenId == 38 || this.screenId == 40 || this.screenId == 39 || this.screenId == 41 || this.screenId == 42 || this.screenId == 45 || this.screenId == 47 || this.screenId == 44 || this.screenId == 43 || this.screenId == 46) {
         // Announcement dialog for a newly unlocked item
         if (Game.isFront(this)) {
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

            this.gameData.drawDialog(g, 200, 170, 0, title);
            Game.drawWindow(g, 26, 54, 212, 199);
            // The widget set is picked through assignments by the selected row, so assignments
            // must hold a valid widgets index for every row that can be shown.
            int widgetIndex = this.assignments[this.selectedRow];
            this.widgets[widgetIndex].animations[0].drawFrame(g, 29.0F, 58.0F, this.widgets[widgetIndex].image, 0);
            // ageGroup counts frames for this dialog and drives both the text reveal and the
            // prompt. Resetting it elsewhere restarts the animation.
            ++this.ageGroup;
            // The reveal height grows by 3 pixels per frame and stops at 49. For example, ageGroup
            // 10 gives 30 and ageGroup 17 gives 51, which is held at 49.
            int step = this.ageGroup * 3;
            int clipHeight = step >= 49 ? 49 : step;

            if (this.screenId == 38) {
               this.widgets[widgetIndex].drawSprite(g, 120.0F, 98.0F, 2);
               // This centers the building icon on x = 120 using 13 pixels per size unit. For
               // example, size 2 gives (26 + 1) / 2 = 13, so drawing starts at 107.
               this.gameData.drawBuildingIcon(g, 120 - (this.activeDeal.size * 13 + 1) / 2, 85, this.activeDeal);
               g.setColorRgb(0, 0, 0);
               // The name is drawn first in black one pixel lower, then in white on top, which
               // gives it a drop shadow. The white pass must stay second.
               g.drawString(this.getAcResource("10,,+1"), this.activeDeal.name, 120.0F, 104.0F, 2);
               g.setColorRgb(255, 255, 255);
               g.drawString(this.getAcResource("10,,+1"), this.activeDeal.name, 120.0F, 103.0F, 2);
            } else if (this.screenId == 40) {
               this.widgets[widgetIndex].drawSprite(g, 120.0F, 98.0F, 2);
               this.gameData.iconSprites.drawFrameAnchored(g, 120.0F, 98.0F, 13, this.district.iconId, 66);
               g.setColorRgb(0, 0, 0);
               g.drawString(this.getAcResource("10,,+1"), this.district.name, 120.0F, 104.0F, 2);
               g.setColorRgb(255, 255, 255);
               g.drawString(this.getAcResource("10,,+1"), this.district.name, 120.0F, 103.0F, 2);
            } else if (this.screenId == 41) {
               this.widgets[widgetIndex].drawSprite(g, 120.0F, 98.0F, 2);
               this.gameData.iconSprites.drawFrameAnchored(g, 120.0F, 98.0F, 13, this.agency.iconId, 66);
               g.setColorRgb(0, 0, 0);
               g.drawString(this.getAcResource("10,,+1"), this.agency.name, 120.0F, 104.0F, 2);
               g.setColorRgb(255, 255, 255);
               g.drawString(this.getAcResource("10,,+1"), this.agency.name, 120.0F, 103.0F, 2);
            } else if (this.screenId == 39) {
               this.widgets[widgetIndex].drawSprite(g, 120.0F, 98.0F, 2);
               int[] bounds = this.gameData.sourceSprites.animations[0].frameBounds(this.area.imageId, 0);
               int imageWidth = bounds[4];
               int imageHeight = bounds[5];
               this.gameData.drawSourceImage(g, 120 - imageWidth / 2, 66, imageHeight, this.area.imageId);
            } else if (this.screenId == 42) {
               this.widgets[widgetIndex].drawSprite(g, 120.0F, 98.0F, 2);
               this.gameData.uiSprites.drawFrame(g, 96.0F, 69.0F, 34, this.host.id);
               if (!this.host.hasFlag(2)) {
                  // The staff figure is drawn only for banks without flag 2. animTick / 10 % 2
                  // switches between two frames every 10 ticks.
                  this.gameData.drawCharacter(g, 110, 123, 2, this.animTick / 10 % 2, this.gameData.students[this.host.staffIndex].spriteId);
               }

               g.setColorRgb(192, 209, 216);
               g.drawRect(95.0F, 68.0F, 51.0F, 60.0F);
            } else if (this.screenId == 47) {
               this.widgets[widgetIndex].drawSprite(g, 120.0F, 98.0F, 2);
               if (this.currentEntry != null) {
                  this.gameData.drawCharacter(g, 129, 123, 0, this.animTick / 10 % this.gameData.charSprites.animations[0].frameCount(), this.currentEntry.spriteId);
                  this.gameData.drawEmotion(g, 129, 92, 13, 0);
               }

               this.gameData.drawItem(g, 103, 107, this.item);
            } else if (this.screenId == 44) {
               this.widgets[widgetIndex].drawSprite(g, 120.0F, 98.0F, 2);
               if (this.currentEntry != null) {
                  // This branch is guarded by currentEntry, yet the left figure always uses
                  // students[2]. Only the right figure comes from currentEntry.
                  this.gameData.drawCharacter(g, 105, 123, 2, this.animTick / 10 % this.gameData.charSprites.animations[2].frameCount(), this.gameData.students[2].spriteId);
                  this.gameData.drawCharacter(g, 135, 123, 0, this.animTick / 10 % this.gameData.charSprites.animations[0].frameCount(), this.currentEntry.spriteId);
                  this.gameData.drawEmotion(g, 120, 92, 2, 0);
               }
            } else if (this.screenId == 45) {
               this.widgets[widgetIndex].drawSprite(g, 120.0F, 98.0F, 2);
               Student winner = this.gameData.students[this.animTable.staffIndex];
               g.setTint(0, 0, 0);
               this.gameData.uiSprites.drawFrame(g, 107.0F, 121.0F, 26, this.animTable.iconFrame);
               g.clearTint();
               this.gameData.drawCharacter(g, 129, 123, 0, this.animTick / 10 % this.gameData.charSprites.animations[0].frameCount(), winner.spriteId);
               this.gameData.drawEmotion(g, 126, 92, 2, 0);
            } else if (this.screenId == 43) {
               this.widgets[widgetIndex].drawSprite(g, 120.0F, 98.0F, 2);
               Student author = this.gameData.students[this.effectSet.authorIndex];
               this.gameData.drawCharacter(g, 120, 122, 0, this.animTick / 10 % this.gameData.charSprites.animations[0].frameCount(), author.spriteId);
               this.gameData.drawEmotion(g, 120, 92, 2, 0);
            } else if (this.screenId == 46) {
               this.widgets[widgetIndex].drawSprite(g, 120.0F, 98.0F, 2);
               if (this.currentEntry != null) {
                  this.gameData.drawCharacter(g, 129, 123, 0, this.animTick / 10 % this.gameData.charSprites.animations[0].frameCount(), this.currentEntry.spriteId);
                  this.gameData.drawEmotion(g, 129, 92, 2, 0);
               }

               this.gameData.iconSprites.drawFrame(g, 103.0F, 107.0F, 13, this.gameView.iconId);
            }

            // Screen 44 is the only announcement drawn without the two side animations.
            if (this.screenId != 44) {
               this.widgets[widgetIndex].drawFrame(g, 60.0F, 136.0F, 3, this.animTick % this.widgets[widgetIndex].animations[3].frameCount());
               this.widgets[widgetIndex].drawFrame(g, 180.0F, 136.0F, 4, this.animTick % this.widgets[widgetIndex].animations[4].frameCount());
            }

            // The message is clipped to the growing height, so it unrolls from the top. resetClip
            // below must follow before anything else is drawn.
            g.setClip(28.0F, 146.0F, 182.0F, clipHeight);
            // message stays null only for an id outside the announcement list, and the outer
            // condition rules that out.
            String message = null;
            if (this.screenId == 38) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>が\n誘致出来るようになりました!!", this.activeDeal.name);
            }

            if (this.screenId == 40) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>を\nテーマに記事が書けます!!", this.district.name);
            }

            if (this.screenId == 39) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>を\n取材可能になりました!!", this.area.name);
            }

            if (this.screenId == 41) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>を\n切り口に記事が書けます!!", this.agency.name);
            }

            if (this.screenId == 42) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>から\n融資を受けられます!!", this.host.name);
            }

            if (this.screenId == 44) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>と\n交流事業を開始出来ます!!", this.inspector.name);
            }

            if (this.screenId == 45) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>が\n新設されました!!", this.animTable.name);
            }

            if (this.screenId == 43) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>を\n連載可能になりました!!", this.effectSet.title);
            }

            if (this.screenId == 46) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>が\n実施可能になりました!!", this.gameView.name);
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
            if (this.ageGroup >= 17) {
               this.gameData.iconSprites.animations[40].draw(g, 203.0F, 194.0F, this.gameData.iconSprites.image);
            }

            InputHandler.registerFullScreen();
         }
      } else if (this.screenId == 48) {
         // Survey report: population chart or exchange result
         String title = this.formatLabelPadded("<0> 調査報告", this.gameData.profile.names[1]);
         Town town = this.gameData.town;
         int mode = this.modes[this.selectedRow];
         int[][] slots = this.adSlots[this.selectedRow];
         int[] panel = this.drawPanel(g, 218, 186, title, 8, 24, 21, 4);
         int barLeft = panel[9] + 10;
         int titleY = headerY(panel[6]);
         if (mode == 0) {
            this.gameData.drawCharacter(g, panel[9] + 15, titleY + 16, 1, 1, this.gameData.students[2].spriteId);
            g.setColorRgb(60, 100, 200);
            g.drawString(this.getAcResource("11,,"), this.formatLabelPadded("<0>の人口推移", this.gameData.town.name), panel[9] + 30, titleY);
            int baseY = panel[8] - 20;
            int chartHeight = baseY - (panel[6] + 3 + 10);
            g.setColor(Game.COLOR_LINE);
            g.drawLine(panel[9] + 2, baseY, panel[7] - 3, baseY);
            int maxValue = this.count;
            // The chart's full bar height is scaled between a fifth of the chart and the whole
            // chart, depending on how the largest value compares with 1000000.
            int scaledMax = Interpolator.interpolate(chartHeight / 5, chartHeight, 1000000, maxValue, 80);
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
               if (this.cursor >= i && this.mode2 != 0) {
                  value = entry[1];
                  if (this.cursor == i) {
                     // The bar at the cursor grows in fifths. With entry[1] = 1000 and ageGroup =
                     // 2, it shows 400, and it is full at ageGroup 5.
                     value = entry[1] * this.ageGroup / 5;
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
                  g.setColorRgb(50, 100, 243);
               } else {
                  g.setColorRgb(50, 243, 100);
               }

               // Each bar has three layers: the full fill, a one-pixel-inset shade, and a dark
               // right edge. The blue set marks the most recent entry.
               if (barHeight > 0) {
                  g.fillRect(x, baseY - barHeight, 10.0F, barHeight);
               }

               if (isLatest) {
                  g.setColorRgb(33, 66, 212);
               } else {
                  g.setColorRgb(33, 212, 66);
               }

               // The inner shade needs at least 2 pixels, because it is inset by 1 and shortened
               // by 1.
               if (barHeight >= 2) {
                  g.fillRect(x + 1, baseY - barHeight + 1, 9.0F, barHeight - 1);
               }

               if (isLatest) {
                  g.setColorRgb(19, 36, 134);
               } else {
                  g.setColorRgb(19, 134, 36);
               }

               if (barHeight > 0) {
                  g.fillRect(x + 10 - 1, baseY - barHeight, 1.0F, barHeight);
               }

               // Year labels go on every other bar so they do not overlap. entry[0] holds year *
               // 100 + month from zero, so 305 is labelled year 4.
               if (i % 2 == 0) {
                  g.setColorRgb(30, 30, 30);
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
                  g.setColorRgb(255, 128, 0);
                  if (i > 0) {
                     // A segment is drawn only after the first bar. prevX and prevY hold the last
                     // fully grown bar's top.
                     g.drawSegment(prevX, prevY, pointX, pointY);
                  }

                  prevX = pointX;
                  prevY = pointY;
               }
            }

            int footY = footerY(panel[8]);
            if (this.mode2 == 2) {
               // The footer clip is 12 pixels tall in the default layout and 17 pixels otherwise.
               int messageHeight = !isDefaultLayout() ? 5 : 0;
               messageHeight += 12;
               g.setClip(0.0F, (float)footY, 240.0F, messageHeight);
               // mode2 2 reads the last two history entries, so history must hold at least two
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

               g.setColorRgb(30, 30, 30);
               // The footer text slides in from above. At ageGroup 15 it sits 5 pixels high, and
               // from 20 on it rests at footY.
               g.drawRichString(message, 120.0F, (float)(footY + Game.min(this.ageGroup - 20, 0)), 2);
               g.resetClip();
            }
         } else if (mode == 1) {
            Plot plot = this.gameData.plots[slots[0][0]];
            this.gameData.drawCharacter(g, panel[9] + 15, titleY + 16, 1, 1, this.gameData.students[2].spriteId);
            this.gameData.drawCharacter(g, panel[7] - 15, titleY + 16, 1, 0, this.gameData.students[plot.leaderIndex].spriteId);
            g.setColorRgb(60, 100, 200);
            g.drawString(this.getLabel("交流事業の結果"), panel[9] + 30, titleY);
            int top = panel[6] + 5;
            int left = panel[9] + 20;
            int right = panel[7] - 20;
            // The clip keeps the banner frame inside the 16-pixel header strip of the box.
            g.setClip((float)left, (float)top, (float)(right - left), 16.0F);
            this.gameData.uiSprites.drawFrameAnchored(g, 120.0F, (float)(top + 8), 12, plot.bannerFrame, 34);
            g.resetClip();
            g.setColor(Game.COLOR_LINE);
            g.drawRect((float)left, (float)top, (float)(right - left), 40.0F);
            g.drawLine(left, top + 16, right - 1, top + 16);
            // With settings[8] set to 1, the name is drawn white with a black outline instead of
            // plain black.
            if (this.gameData.profile.settings[8] == 1) {
               g.setColorRgb(255, 255, 255);
               g.drawString(plot.name, 120.0F, (float)(top + 3), Graphics.rgb(0, 0, 0), 2);
            } else {
               g.setColorRgb(0, 0, 0);
               g.drawString(plot.name, 120.0F, (float)(top + 3), 2);
            }

            int rowY = top + 22;
            g.setColorRgb(60, 100, 200);
            g.drawString(this.getAcResource("11,-5,"), this.getLabel("親交"), left + 10, rowY);
            int valueX = right - 10 - 18;
            g.setColorRgb(30, 30, 30);
            g.drawString(this.getAcResource(",+20,"), plot.friendship, valueX - 2, rowY);
            int gaugeX = left + 10 + 24 + 5;
            this.gameData.drawGauge(g, gaugeX + (!isDefaultLayout() ? 20 : 0), rowY, valueX - 2 - 18 - 5 - gaugeX, plot.friendship, 100, 0);
            // When mode2 is not 0, the gain shows if it is nonzero. When mode2 is 0, it slides in
            // from 10 pixels left once ageGroup passes 5.
            if (this.mode2 != 0 && slots[0][1] != 0 || this.mode2 == 0 && this.ageGroup > 5) {
               int gainX = valueX;
               if (this.mode2 == 0) {
                  // Over ageGroup 5 to 10, the gain moves from valueX - 10 to valueX.
                  gainX = Interpolator.interpolate(valueX - 10, valueX, 5, this.ageGroup - 5, 80);
               }

               g.setColorRgb(0, 0, 255);
               g.drawString(this.getAcResource(",+20,"), "+" + slots[0][1], gainX, rowY);
            }

            int townTop = panel[8] - 5 - 60;
            g.setClip((float)left, (float)townTop, (float)(right - left), 16.0F);
            this.gameData.uiSprites.drawFrameAnchored(g, 120.0F, (float)(townTop + 8), 12, 0, 34);
            g.resetClip();
            g.setColor(Game.COLOR_LINE);
            g.drawRect((float)left, (float)townTop, (float)(right - left), 60.0F);
            g.drawLine(left, townTop + 16, right - 1, townTop + 16);
            if (this.gameData.profile.settings[8] == 1) {
               g.setColorRgb(255, 255, 255);
               g.drawString(town.name, 120.0F, (float)(townTop + 3), Graphics.rgb(0, 0, 0), 2);
            } else {
               g.setColorRgb(0, 0, 0);
               g.drawString(town.name, 120.0F, (float)(townTop + 3), 2);
            }

            int statTop = townTop + 22;

            // Slot 0 holds the plot result: plot index, friendship gain and total gain. Slots 1
            // and later are town stats.
            for(int slot = 1; slot < slots.length; ++slot) {
               int column = slot - 1;
               // Stats fill two columns, left then right, and step down 20 pixels for every pair.
               int[] range = this.gameData.columnRange(left + 10, right - 10, 10, column % 2, 2);
               int statY = statTop + column / 2 * 20;
               // Only the last two digits choose the badge, so 305 and 5 both show badge 5.
               int statIndex = slots[slot][0] % 100;
               int gain = slots[slot][1];
               Badge badge = this.gameData.badges[statIndex];
               this.gameData.iconSprites.drawFrame(g, range[0], statY - 2, 54, badge.iconFrame);
               int statX = range[1] - 18;
               this.gameData.drawNumber(g, 37, (long)town.stats[statIndex], statX - 2, statY, 0, 4);
               if (gain != 0) {
                  g.setColorRgb(0, 0, 255);
                  g.drawString("+" + gain, statX, statY);
               }
            }

            this.gameData.iconSprites.drawFrameAnchored(g, 120.0F, (float)(panel[6] + 5 + 40 + 3), 51, 16, 18);
            int footY = footerY(panel[8]);
            if (this.mode2 == 2) {
               int totalGain = slots[0][2];
               String message;
               // Reaching 100 friendship takes priority. Otherwise, a total gain under 10 gives
               // the mild message, under 50 the middle one, and 50 or more the strongest.
               if (plot.friendship >= 100) {
                  message = this.formatLabelPadded("<0>と合併可能になりました!!", plot.name);
               } else if (totalGain < 10) {
                  message = this.formatLabelPadded("<0>と仲良くなりました", plot.name);
               } else if (totalGain < 50) {
                  message = this.getLabel("親交が深まりました!!");
               } else {
                  message = this.formatLabelPadded("<0>と親密になりました!!", plot.name);
               }

               g.setClip(0.0F, (float)footY, 240.0F, 12.0F);
               g.setColorRgb(30, 30, 30);
               g.drawRichString(message, 120.0F, (float)(footY + Game.min(this.ageGroup - 20, 0)), 2);
               g.resetClip();
            }
         }

         if (this.showHelp) {
            this.gameData.iconSprites.drawSprite(g, panel[7] - 5, panel[2] - 3, 40);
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
            Game.drawCard(g, panel[9], rowY, panel[7] - 1, rowY + 60 - 1);
            int infoLeft = panel[9] + 50;
            g.setClip(panel[9] + 1, rowY + 1, 50.0F, 58.0F);
            this.gameData.uiSprites.drawFrame(g, panel[9], rowY, 34, bank.id);
            if (!bank.hasFlag(2)) {
               this.gameData.drawCharacter(g, panel[9] + 25 - 10, rowY + 60 - 4, 2, this.animTick / 10 % 2, this.gameData.students[bank.staffIndex].spriteId);
            }

            if (bank.isNew) {
               this.gameData.iconSprites.drawSprite(g, panel[9] + 3, rowY + 2, 19);
               // This records that the new bank has been shown, indexed by bank id, so
               // changedFlags must be at least as long as the largest id plus one.
               this.changedFlags[bank.id] = true;
            }

            g.resetClip();
            g.setColor(Game.COLOR_LINE);
            g.drawLine(panel[9] + 50, rowY + 1, panel[9] + 50, rowY + 60 - 2);
            Game.resetDraw();
            int nameLeft = infoLeft + 2;
            int nameTop = rowY + 2;
            int nameWidth = panel[7] - 2 - nameLeft;
            Game.drawStretchedSprite(g, this.gameData.uiSprites, nameLeft + 3, nameTop, 33, 2, nameWidth - 6);
            this.gameData.uiSprites.drawFrame(g, nameLeft, nameTop, 33, 1);
            this.gameData.uiSprites.drawFrame(g, nameLeft + nameWidth - 3, nameTop, 33, 3);
            g.setColorRgb(255, 255, 255);
            g.drawString(bank.name, nameWidth / 2 + nameLeft, nameTop + 3, 2);
            int labelX = panel[9] + 50 + 10;
            int middleX = panel[7] - 70;
            boolean borrowing = bank.isBorrowing();
            // Banks with flag 2 that are borrowing with a positive credit line get a
            // further-borrow row instead of the repayment row.
            if (bank.hasFlag(2) && borrowing && bank.creditLine > 0L) {
               int lineY = rowY + 26;
               g.setColorRgb(60, 100, 200);
               g.drawString(this.getAcResource("10,,+1"), this.getLabel("残り"), labelX, lineY);
               g.setColorRgb(30, 30, 30);
               g.drawString(this.getAcResource("10,,+1"), this.formatMoney(bank.remaining), middleX - 5, lineY, 4);
               g.setColorRgb(60, 100, 200);
               g.drawString(this.getAcResource("10,-6,+1"), this.getLabel("金利"), middleX + 5, lineY);
               g.setColorRgb(30, 30, 30);
               g.drawString(this.getAcResource("10,+6,+1"), bank.interestRate() + "%", panel[7] - 10, lineY, 4);
               lineY += 17;
               g.setColorRgb(60, 100, 200);
               g.drawString(this.getAcResource("10,,+1"), this.getLabel("借入"), labelX, lineY);
               g.setColorRgb(30, 30, 30);
               g.drawString(this.getAcResource("10,,+1"), this.formatMoney(bank.creditLine), middleX - 5, lineY, 4);
               g.setColorRgb(30, 30, 30);
               this.drawText(g, this.getLabel("借りる"), middleX + 5, lineY, panel[7] - 10 - (middleX + 5), this.cursor == i, this.cursor == i);
            } else if (borrowing) {
               int lineY = rowY + 26;
               g.setColorRgb(60, 100, 200);
               g.drawString(this.getAcResource("10,-6,+1"), this.getLabel("期限"), labelX, lineY);
               int dueDate = bank.dueDate;
               g.setColorRgb(30, 30, 30);
               if (bank.hasFlag(2)) {
                  g.drawString(this.getAcResource("10,,+1"), "--------", middleX - 5, lineY, 4);
               } else {
                  // dueDate is year * 100 + month, both counted from zero. For example, 305 reads
                  // as year 4, month 6.
                  g.drawString(this.getAcResource("10,,+1"), this.formatLabelPadded("<0>年<1>月", dueDate / 100 + 1 + "\t" + (dueDate % 100 + 1)), middleX - 5, lineY, 4);
               }

               if (bank.isBorrowing()) {
                  if (this.gameData.profile.settings[8] == 1) {
                     g.setColorRgb(255, 255, 0);
                     g.drawString(this.getAcResource("10,,+1"), this.getLabel("融資中"), middleX + 5 + (panel[7] - 10 - (middleX + 5)) / 2, lineY, Graphics.rgb(60, 60, 0), 2);
                  } else {
                     g.setColorRgb(60, 60, 0);
                     g.drawString(this.getAcResource("10,,+1"), this.getLabel("融資中"), middleX + 5 + (panel[7] - 10 - (middleX + 5)) / 2, lineY, 2);
                  }
               }

               lineY += 17;
               g.setColorRgb(60, 100, 200);
               g.drawString(this.getAcResource("10,-6,+1"), this.getLabel("返済"), labelX, lineY);
               long repayment;
               if (bank.hasFlag(2)) {
                  // For flag 2 banks the full remaining balance is due. Other banks show their
                  // fixed repayment.
                  repayment = bank.remaining;
               } else {
                  repayment = bank.repayment;
               }

               g.setColorRgb(30, 30, 30);
               // The repayment is drawn in red when the player cannot afford it. The color resets
               // before the button.
               if (!this.gameData.canAfford(repayment)) {
                  g.setColorRgb(255, 0, 0);
               }

               g.drawString(this.getAcResource("10,,+1"), this.formatMoney(repayment), middleX - 5, lineY, 4);
               g.setColorRgb(30, 30, 30);
               this.drawStyledText(this.getAcResource("11,,"), g, this.getLabel("返す"), middleX + 5, lineY, panel[7] - 10 - (middleX + 5), this.cursor == i, this.cursor == i);
            } else {
               int lineY = rowY + 26;
               g.setColorRgb(60, 100, 200);
               g.drawString(this.getAcResource("10,-6,+1"), this.getLabel("期限"), labelX, lineY);
               g.setColorRgb(30, 30, 30);
               if (bank.hasFlag(2)) {
                  g.drawString(this.getAcResource("10,,+1"), "--------", middleX - 5, lineY, 4);
               } else {
                  g.drawString(this.getAcResource("10,,+1"), this.formatLabel("<0>年間", bank.termYears), middleX - 5, lineY, 4);
               }

               g.setColorRgb(60, 100, 200);
               g.drawString(this.getAcResource("10,-6,+1"), this.getLabel("金利"), middleX + 5, lineY);
               g.setColorRgb(30, 30, 30);
               g.drawString(this.getAcResource("10,+6,+1"), bank.interestRate() + "%", panel[7] - 10, lineY, 4);
               lineY += 17;
               g.setColorRgb(60, 100, 200);
               g.drawString(this.getAcResource("10,-6,+1"), this.getLabel("借入"), labelX, lineY);
               long amount;
               if (bank.hasFlag(2)) {
                  amount = bank.creditLine;
               } else {
                  amount = bank.loanAmount;
               }

               g.setColorRgb(30, 30, 30);
               g.drawString(this.getAcResource("10,,+1"), this.formatMoney(amount), middleX - 5, lineY, 4);
               g.setColorRgb(30, 30, 30);
               this.drawStyledText(this.getAcResource("11,,"), g, this.getLabel("借りる"), middleX + 5, lineY, panel[7] - 10 - (middleX + 5), this.cursor == i, this.cursor == i);
            }

            // rowY moves to the next row before the touch area is added, so the 2-pixel area sits
            // at the top of the following row and its margins cover the button above it.
            rowY += rowStep;
            // The low bits of the touch id carry the bank row, i, above the 131072 flag.
            InputHandler.addTouchArea(g, 2, middleX + 5, rowY, panel[7] - 10 - (middleX + 5), 2, 131072 | i, RegionStyle.create(256).margins(20, 10, 40, 0));
         }
      } else if (this.screenId == 49) {
         // Magazine production setup
         int[] panel = this.drawPanel(g, 218, 186, this.formatLabelPadded("<0>の作成", Magazine.typeName(this.gameData.profile.settings[24] + 1)), 8, 8, 21, 4);
         int[] imageSize = this.gameData.drawSourceImage(g, panel[9] + 10, panel[6] + 5, 50, this.area.imageId);
         int infoLeft = panel[9] + 10 + imageSize[0];
         int lineY = panel[6] + 5 + 3;
         g.setColorRgb(60, 100, 200);
         g.drawString(this.getAcResource("10,-7,+1"), this.getLabel("読者層 "), infoLeft + 10, lineY);
         String readership = Magazine.readershipText(this.gameData.readership[0], this.gameData.readership[1]);
         int textWidth = g.getFont().stringWidth(readership);
         g.setColorRgb(30, 30, 30);
         if (!isDefaultLayout()) {
            g.drawString(this.getAcResource("10,,+1"), readership, panel[7] - 3, lineY, 4);
         } else {
            g.drawString(readership, panel[7] - 10 - textWidth, lineY);
         }

         int countY = lineY + 17;

         for(int column = 0; column < 2; ++column) {
            int[] range = this.gameData.columnRange(infoLeft + 10, panel[7] - 10, 5, column, 2);
            if (column == 0) {
               g.setColorRgb(60, 100, 200);
               g.drawString(this.getAcResource("10,-7,+1"), this.getLabel("広告"), range[0], countY);
               int adCount = 0;

               for(int k = 0; k < this.gameData.adContracts.length; ++k) {
                  // -1 marks an empty ad slot, and only filled slots are counted.
                  if (this.gameData.adContracts[k] != -1) {
                     ++adCount;
                  }
               }

               g.setColorRgb(30, 30, 30);
               g.drawString(this.getAcResource("10,-7,+1"), this.formatLabel("<0>件", adCount), range[1], countY, 4);
            } else {
               g.setColorRgb(60, 100, 200);
               g.drawString(this.getAcResource("10,,+1"), this.getLabel("連載"), range[0], countY);
               int serialCount = 0;

               for(int k = 0; k < this.gameData.serials.length; ++k) {
                  if (this.gameData.serials[k] != -1) {
                     ++serialCount;
                  }
               }

               g.setColorRgb(30, 30, 30);
               g.drawString(this.getAcResource("10,+7,+1"), this.formatLabel("<0>件", serialCount), range[1], countY, 4);
            }
         }

         int costY = countY + 17;
         // The total cost is the source, theme and angle costs plus every active serial's cost.
         int baseCost = this.area.cost + this.district.cost;
         int totalCost = this.agency.cost + baseCost;

         for(int k = 0; k < this.gameData.serials.length; ++k) {
            if (this.gameData.serials[k] != -1) {
               totalCost += this.gameData.serialWorks[this.gameData.serials[k]].cost();
            }
         }

         g.setColorRgb(60, 100, 200);
         g.drawString(this.getAcResource("10,-7,+1"), this.getLabel("費用"), infoLeft + 10, costY);
         // The total is drawn red when it cannot be afforded.
         if (this.gameData.canAfford((long)totalCost)) {
            g.setColorRgb(30, 30, 30);
         } else {
            g.setColorRgb(255, 0, 0);
         }

         g.drawString(this.getAcResource("10,+7,+1"), this.formatMoney((long)totalCost), panel[7] - 10, costY, 4);
         // Integer.MAX_VALUE means no row is under the cursor, so no pointer is drawn.
         int cursorX = Integer.MAX_VALUE;
         int cursorY = Integer.MAX_VALUE;
         int rowLeft = panel[9] + 15;
         int rowRight = panel[7] - 11;
         int rowY = panel[6] + 5 + imageSize[1] + 8;

         for(int row = 0; row < 4; ++row) {
            g.setColorRgb(60, 100, 200);
            if (row == 0) {
               g.drawString(this.getAcResource("10,-2,+1"), this.getLabel("取材先 "), rowLeft, rowY);
            } else if (row == 1) {
               g.drawString(this.getAcResource("10,-2,+1"), this.getLabel("テーマ"), rowLeft, rowY);
            } else if (row == 2) {
               g.drawString(this.getAcResource("10,-2,+1"), this.getLabel("切り口"), rowLeft, rowY);
            } else if (row == 3) {
               g.drawString(this.getAcResource("10,-2,+1"), this.getLabel("担当班"), rowLeft, rowY);
            }

            g.setColorRgb(200, 200, 180);
            g.drawRect(rowLeft - 5, rowY - 3, rowRight + 2 - (rowLeft - 5), 18.0F);
            g.drawRect(rowLeft - 5, rowY - 3, 46.0F, 18.0F);
            int valueX = rowLeft + 36 + 5 + 5;
            int textColor = Graphics.rgb(30, 30, 30);
            if (this.cursor == row) {
               g.setColor(Game.COLOR_CURSOR);
               // fillBounds takes corner coordinates, not a width, so the right edge is rowRight.
               g.fillBounds(rowLeft + 36 + 5 + 1, rowY - 2 + 1, rowRight + 1 - 1, rowY + 12 + 2 - 1);
               textColor = Game.COLOR_CURSOR_TEXT;
               cursorY = rowY;
               cursorX = rowRight;
            }

            InputHandler.addTouchArea(g, 2, valueX - 4, rowY - 2 + 1, rowRight + 2 - (rowLeft - 5) - 46 - 3, 14, 131072 | row, RegionStyle.create(256).margins(5, 20, 3, 4));
            if (row == 0) {
               this.gameData.drawSourceIcon(g, valueX, rowY - 2, this.area.iconId);
               g.setColor(textColor);
               g.drawString(this.getAcResource("11,,"), this.area.name, valueX + 20, rowY);
            } else if (row == 1) {
               this.gameData.iconSprites.drawFrame(g, valueX, rowY - 2, 13, this.district.iconId);
               g.setColor(textColor);
               g.drawString(this.getAcResource("11,,"), this.district.name, valueX + 20, rowY);
            } else if (row == 2) {
               this.gameData.iconSprites.drawFrame(g, valueX, rowY - 2, 13, this.agency.iconId);
               g.setColor(textColor);
               g.drawString(this.getAcResource("11,,"), this.agency.name, valueX + 20, rowY);
            } else if (row == 3) {
               int featureCount = 0;
               int adCount = 0;

               for(int k = 0; k < this.gameData.students.length; ++k) {
                  Student student = this.gameData.students[k];
                  // Only department 2 staff are counted. Role 0 counts as feature staff, role 1 as
                  // ad staff, and other roles are ignored.
                  if (student.department == 2) {
                     if (student.role == 0) {
                        ++featureCount;
                     }

                     if (student.role == 1) {
                        ++adCount;
                     }
                  }
               }

               int[] featureRange = this.gameData.columnRange(valueX + 10, rowRight - 10, 10, 0, 2);
               g.setColor(textColor);
               g.drawString(this.getAcResource("11,-5,"), this.getLabel("特集"), featureRange[0], rowY);
               g.drawString(this.getAcResource("11,,"), this.formatLabel("<0>人", featureCount), featureRange[1], rowY, 4);
               int[] adRange = this.gameData.columnRange(valueX + 10, rowRight - 10, 10, 1, 2);
               g.setColor(Game.COLOR_LINE);
               g.drawLine(adRange[0] - 6, rowY, adRange[0] - 6, rowY + 11);
               g.setColor(textColor);
               g.drawString(this.getAcResource("11,,"), this.getLabel("広告"), adRange[0], rowY);
               g.drawString(this.getAcResource("11,,"), this.formatLabel("<0>人", adCount), adRange[1], rowY, 4);
            }

            rowY += 20;
         }

         if (cursorX != Integer.MAX_VALUE) {
            SpriteSet icons = this.gameData.iconSprites;
            cursorX += 7;
            cursorY += 6;
            icons.drawSprite(g, cursorX, cursorY, 3);
         }

         int footY = footerY(panel[8]);
         boolean selected = false;
         // Cursor 4 is the start button below the four setting rows, which use cursor 0 to 3.
         if (this.cursor == 4) {
            selected = true;
         }

         if (selected) {
            g.setColorRgb(60, 100, 200);
         } else {
            g.setColorRgb(0, 0, 0);
         }

         int[] button = this.drawTextSimple(g, this.getLabel("制作開始"), 120, footY, selected, selected);
         // 131076 is the same 131072 flag with index 4, the button's cursor position.
         InputHandler.addTouchArea(g, 3, button[0], button[1], button[2], button[3], 131076, RegionStyle.create(256).margins(50, 50, 5, 20));
      } else if (this.screenId == 50 || this.screenId == 51) {
         // Finished magazine or magazine in production
         String title = this.getLabel("雑誌の完成");
         int[] panel = this.drawPanel(g, 218, 181, this.screenId == 51 ? this.getLabel("制作中の雑誌情報") : title, 8, 4, 21, 4);
         int iconX = panel[9] + 10;
         int textX = panel[9] + 70;
         // The header is given the row count and 4 visible rows, which scrollOffset below must
         // agree with.
         this.drawHeader(g, panel, this.rows.length, 4, 131072);
         int top = panel[6] + 10;
         this.gameData.iconSprites.drawSprite(g, iconX, top, 99);
         this.gameData.drawCover(g, iconX + 8, top + 3, this.calendar.getGridCell(), this.gameData.sources[this.calendar.sourceIndex].coverId, false);

         for(int i = 0; i < Magazine.displayOrder.length; ++i) {
            int category = Magazine.displayOrder[i];
            int x = textX + i * 44;
            this.gameData.iconSprites.drawFrame(g, x, top, 13, Magazine.categoryIcons[category]);
            this.gameData.iconSprites.drawFrame(g, x + 1, top + 19, 102, category);
            this.gameData.drawNumberAt(g, 64, (long)this.calendar.scores[category], x + 36, top + 30, 4);
         }

         int rowY = top + 48;

         for(int i = 0; i < 4; ++i) {
            int index = this.scrollOffset + i;
            if (index < this.rows.length) {
               int[] row = this.rows[index];
               // A separator is drawn above the first visible row and above each group start
               // (row[2] == 0). Continuation rows have none.
               if (i == 0 || row[2] == 0) {
                  g.setColorRgb(161, 216, 244);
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
                     this.gameData.iconSprites.drawSprite(g, iconX - (!isDefaultLayout() ? 6 : 0), textY - 2, 100);
                  }

                  this.gameData.drawSourceIcon(g, textX - 12 - (!isDefaultLayout() ? 6 : 0), textY - 2, this.calendar.sourceIndex);
                  g.setColorRgb(30, 30, 30);
                  if (!Lang.isDefault()) {
                     TextBox.drawWrapped(g, this.calendar.title, textX - 12 + 20 - 8, textY - 4, 130.0F, 20.0F, Graphics.rgb(30, 30, 30), 1, 34);
                  } else {
                     g.drawString(this.getAcResource("10,-8,+1"), this.calendar.title, textX - 12 + 20, textY);
                  }
               } else if (row[0] == 1) {
                  if (i == 0 || row[2] == 0) {
                     this.gameData.iconSprites.drawSprite(g, iconX - (!isDefaultLayout() ? 6 : 0), textY - 2, 92);
                  }

                  int[] ad = this.calendar.ads[entry];
                  CityFacility advertiser = this.gameData.advertisers[ad[0]];
                  this.gameData.drawAd(g, textX + 2 - (!isDefaultLayout() ? 15 : 0), textY, advertiser, false, false);
                  g.setColorRgb(0, 152, 230);
                  g.drawString(this.getAcResource("10,-16,+1"), advertiser.shortName, textX + 20, textY);
                  this.gameData.iconSprites.drawFrameAnchored(g, panel[7] - 10 - 26, textY + 1, 102, 3, 4);
                  this.gameData.drawNumber(g, 85, (long)ad[1], panel[7] - 10, textY, 0, 4);
               } else if (row[0] == 2) {
                  if (i == 0 || row[2] == 0) {
                     this.gameData.iconSprites.drawSprite(g, iconX - (!isDefaultLayout() ? 6 : 0), textY - 2, 101);
                  }

                  CityUpgrade serial = this.gameData.serialWorks[this.calendar.serials[entry]];
                  this.gameData.drawSerialIcon(g, textX + 1 - (!isDefaultLayout() ? 15 : 0), textY - 1, serial.iconId);
                  g.setColorRgb(30, 30, 30);
                  // Serials that are not active are drawn grey.
                  if (!this.calendar.isSerialActive(entry)) {
                     g.setColorRgb(128, 128, 128);
                  }

                  g.drawString(this.getAcResource("10,-16,+1"), serial.title, textX + 20, textY);
               }
            }

            rowY += 21;
         }

         int footY = footerY(panel[8]);
         // Category 3 is shown in the footer as the typo count, separate from the columns above.
         this.gameData.iconSprites.drawFrame(g, panel[9] + 13, footY - 3, 13, Magazine.categoryIcons[3]);
         g.setColorRgb(255, 0, 0);
         g.drawString(this.getLabel("誤植"), panel[9] + 35, footY);
         this.gameData.drawNumberAt(g, 64, (long)this.calendar.scores[3], panel[9] + 90, footY, 4);
         int buttonLeft = panel[9] + 90 + 10;
         g.setColorRgb(60, 100, 200);
         int[] button = this.drawTextWide(g, this.getLabel("発行する"), buttonLeft + (panel[7] - buttonLeft) / 2, footY, 2, true, 10, true);
         InputHandler.addButtonArea(g, button[0], button[1], button[2], button[3]);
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
      screen.cursor = 1;
      return screen;
   }

   /**
    * The scroll moves to keep the current cursor within the given range.
    */
   private void updateRange(int from, int to) {
      this.scrollTo(from, to, this.cursor);
   }

}
