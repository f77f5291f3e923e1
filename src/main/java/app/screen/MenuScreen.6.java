package app.screen;

import app.Game;
import app.MathUtils;
import java.util.Vector;
import ralrarex.android.anim.Easing;
import ralrarex.android.gesture.RegionStyle;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Scenery;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.Lang;
import ralrarex.android.util.StringUtil;
import app.game.CityFacility;
import app.game.CityUpgrade;
import app.game.Event;
import model.Notice;
import model.Profile;
import model.Record;
import app.game.Student;
import press.Issue;
import map.Magazine;
import app.viewer.InputHandler;

public final class MenuScreen extends BaseScene {
	public static final String YES_NO = Lang.text("\u306f\u3044\t\u3044\u3044\u3048");
	public Record record;
	public Profile profile;
	public int[] itemIds;
	public int[] extraIds;
	public int[] optionIds;
	public int[] levels2;
	public int[][] rows;
	public int reporterIndex;
	public Vector entries;
	public int resultValue;
	private TextBox textBox;
	private int faceIndex;
	private boolean closing;
	private int lineIndex;
	private String caption;
	private int kind;
	private boolean[] changedFlags;
	public boolean active;
	private int animTick;
	private int ageGroup;
	private int progressTicks;
	private Scenery[] widgets;
	private boolean shown;
	public int walkFrame;
	public int actionCode;
	public int funds;
	public int mode2;
	public boolean showHelp;
	public String title;
	public String[] labels2;
	public int selectedRow;
	public int columnIndex;
	public Student currentEntry;
	public Magazine magazine;
	public Event spriteSheet;
	public Notice notice;
	public Issue issue;
	public int screenId;
	private int cursor2;
	private int anchor;
	private int countB;

	/**
	 * Draws screens 25, 26, 28, 36 and 37 by screenId and hands every other id to drawScreen4.
	 * Each branch both paints and registers its tap regions, so regions exist only for what was
	 * drawn in this frame.
	 */
	private void drawScreen3(Graphics g) {
		if (this.screenId == 25) {
			int[] box = this.drawPanelWithIndex(g, 218, 154, localize("\u6559\u80b2\u5185\u5bb9\u306e\u9078\u629e"), 8, 24, 21, 0, this.selectedRow, this.rows.length);
			// right edge of the list, later the left edge of the stat panel
			int splitX = box[7] - 70;
			Event ev;
			// A -1 in rows marks an empty slot. It leaves ev null, so the stat panel shows no
			// effect icons and the bottom line shows no cost.
			if (this.rows[this.selectedRow][this.cursor2] != -1) {
				ev = this.gameData.events[this.rows[this.selectedRow][this.cursor2]];
			} else {
				ev = null;
			}
			int lblX = box[9] + 10;
			int titleY = this.offsetBack(box[6]);
			g.setColor(60, 100, 200);
			g.drawString(formatNumber("\u8a18\u8005<0>", this.reporterIndex + 1), box[9] + 10, titleY);
			g.setColor(30, 30, 30);
			g.drawString(this.currentEntry.name, 135.0F, titleY, 2);
			Game.drawFrame(g, box[9], box[6], splitX, box[8]);
			int[] row = this.rows[this.selectedRow];
			int rowY = box[6] + 9;
			int index = 0;
			int cursorY = 0;
			int cursorX = 0;
			while (index < row.length) {
				int id = row[index];
				// The selected row always uses the selection colour, but a later gray or red
				// colour for a row that cannot be afforded replaces it.
				int color = index == this.cursor2 ? Game.selectText : Graphics.rgb(30, 30, 30);
				if (index == this.cursor2) {
					g.setPackedColor(Game.selectFrame);
					g.fillBetween(box[9] + 10 - 1, rowY - 1, splitX - 10 + 1, rowY + 12 + 1);
					cursorX = splitX - 15;
					cursorY = rowY;
				}
				// The region id 0x20000 | index carries the row index in the low bits. Input
				// handling can read the row back without a lookup.
				InputHandler.addRegion(g, 11, lblX, rowY - 1, splitX - 40, 13, 0x20000 | index, RegionStyle.of(16).margin(20, 20, 5, 5));
				if (id != -1) {
					Event item = this.gameData.events[id];
					// The name is grayed when the entry's points would go below zero after paying
					// the item's limit.
					if (this.currentEntry.points - item.limit < 0) {
						color = Graphics.rgb(128, 128, 128);
					}
					g.setPackedColor(color);
					g.drawString(font("10,,+1"), item.name, box[9] + 10, rowY);
					if (!this.gameData.hasEnough((long) item.weight)) {
						g.setColor(255, 0, 0);
					}
					g.drawString(font("10,,+1"), formatMoney((long) item.weight), splitX - 10, rowY, 4);
					if (item.justStarted) {
						this.gameData.iconSheet.drawIcon(g, box[9] + 10 - 6, rowY - 2, 19);
						// Drawing an item that just started also marks its record as changed. This
						// screen therefore has a side effect each frame it is shown.
						this.changedFlags[item.recordId] = true;
					}
				}
				index++;
				rowY += 16;
			}
			// This leaves a 5 px gap between the list frame and the stat frame.
			splitX += 5;
			Game.drawFrame(g, splitX, box[6], box[7], box[8]);
			int statY = box[6] + 9;
			int stat = 0;
			while (stat < 4) {
				int id = Event.effectIds[stat];
				int icon = Student.iconFor(id);
				if (icon != -1) {
					this.gameData.iconSheet.drawIcon(g, splitX + 8 - 1, statY - 1, 13, icon);
				}
				this.gameData.drawAmount(g, 34, (long) this.currentEntry.calcValue(id), box[7] - 14, statY + 1, 0, 4);
				int[] effect;
				if (ev != null) {
					effect = ev.buildEffect(id);
				} else {
					effect = null;
				}
				if (effect != null) {
					this.gameData.iconSheet.drawIcon(g, box[7] - 11, statY, effect[0], effect[1]);
				}
				stat++;
				statY += 16;
			}
			if (Game.isActive(this)) {
				this.gameData.iconSheet.frames[3].draw(g, cursorX + 20, cursorY - 2 + 6, this.gameData.iconSheet.frameTick);
			}
			int pointsX = box[9] + 3;
			int bottomY = this.offsetForward(box[8]);
			this.gameData.iconSheet.drawIcon(g, pointsX - 3, bottomY + 6, 88);
			this.gameData.drawNumber(g, pointsX - 3 + 28, bottomY + 6, this.currentEntry.points, this.currentEntry.calcValue(0));
			int valueX = pointsX + 100;
			g.setColor(30, 30, 30);
			// The point total turns red when the selected item's limit is more than the entry's
			// points, matching the gray rule used for the rows.
			if (ev != null && this.currentEntry.points - ev.limit < 0) {
				g.setColor(255, 0, 0);
			}
			g.drawNumber(font("11,+5,+1"), this.currentEntry.points, valueX, bottomY);
			int costX = valueX + 5;
			if (ev != null) {
				int cost = -ev.limit;
				g.setColor(255, 0, 0);
				g.drawValue((long) cost, (float) costX, (float) bottomY);
			}
			// The character stands 75% of the way across the stat panel. For example, with splitX
			// 150 and box[7] 230 it stands at 150 + 80*75/100 = 210.
			this.gameData.drawCharacter(g, splitX + (box[7] - splitX) * 75 / 100, bottomY + 12, 4, this.gameData.spriteIndex(4, this.animTick), this.currentEntry.look);
		} else if (this.screenId == 26) {
			int[] box = this.drawPanel(g, 218, 166, localize("\u6559\u80b2\u4e2d"), 8, 24, 21, 4);
			int titleY = this.offsetBack(box[6]);
			g.setColor(30, 30, 30);
			g.drawString(this.currentEntry.name, 120.0F, titleY, 2);
			int faceX = box[9] + 10;
			int faceY = box[6] + 10;
			int pose = 4;
			int frame = this.gameData.spriteIndex(4, this.animTick);
			int portrait;
			if (this.spriteSheet != null) {
				portrait = this.spriteSheet.priority;
			} else {
				portrait = 0;
			}
			if (portrait == 0) {
				pose = 24;
			}
			if (this.mode2 == 0) {
				frame = this.gameData.spriteIndex(pose, this.ageGroup);
			}
			if (this.mode2 == 1) {
				frame = 0;
			}
			if (this.mode2 >= 2) {
				frame = 0;
				if (this.active && this.ageGroup >= 4) {
					pose = 25;
					frame = this.gameData.spriteIndex(25, this.ageGroup - 4);
				}
				if (this.spriteSheet != null && this.actionCode <= 0 && this.spriteSheet.weight >= 0 && this.ageGroup >= 4) {
					frame = this.gameData.spriteIndex(31, this.ageGroup - 4);
					pose = 31;
				}
			}
			this.faceIndex = portrait;
			this.gameData.portraits.drawPortrait(g, faceX, faceY, 10, this.faceIndex);
			int charX = faceX + 24;
			int charY = faceY + 66 - 8;
			this.gameData.drawSprite(g, charX, charY, pose, frame, this.currentEntry.look, 0);
			int effectFrame = -1;
			// Five effect frames of 3 ticks each play only during the first 45 ticks, which is
			// three full cycles. Outside that range effectFrame stays -1 and nothing is drawn.
			if (this.progressTicks >= 0 && this.progressTicks < 45) {
				effectFrame = this.progressTicks / 3 % 5;
			}
			if (effectFrame != -1) {
				this.gameData.iconSheet.drawIcon(g, charX, charY, 90, effectFrame);
			}
			if (this.mode2 >= 2 && this.active) {
				charY -= 35;
				this.gameData.drawStars(g, charX, charY, 0, this.ageGroup);
			}
			int statX = faceX + 48 + 20;
			int statY = box[6] + 10;
			int stat = 0;
			while (stat < 4) {
				int id = Event.effectIds[stat];
				int icon = Student.iconFor(id);
				if (icon != -1) {
					this.gameData.iconSheet.drawIcon(g, statX - (!isPortrait() ? 5 : 0), statY - 1, 13, icon);
				}
				g.setColor(60, 100, 200);
				g.drawString(font("11,-5,"), Student.statNames[id], statX + 20, statY);
				int style = 34;
				// Style 35 or 36 is picked by comparing the current value in column 0 with the
				// value kept in column 4. Equal values keep style 34.
				if (this.rows[stat][0] > this.rows[stat][4]) {
					style = 35;
				} else if (this.rows[stat][0] < this.rows[stat][4]) {
					style = 36;
				}
				this.gameData.drawAmount(g, style, (long) this.rows[stat][0], statX + 75 + (!isPortrait() ? 13 : 0), statY + 1, 0, 4);
				// The gain or loss appears only in mode 2 once ageGroup reaches 12. Its x offset
				// eases in from ageGroup - 12, so the numbers slide in after the result text.
				if (this.mode2 == 2 && this.rows[stat][1] != 0 && this.ageGroup >= 12) {
					int deltaStyle = this.rows[stat][1] > 0 ? 35 : 36;
					long delta = Math.abs(this.rows[stat][1]);
					int deltaX = (!isPortrait() ? 13 : 0) + (statX + 75 + 5);
					this.gameData.drawLabel(g, deltaStyle, ";", delta, "", Easing.ease(0, 5, 3, this.ageGroup - 12, 80) + deltaX, statY + 1, 0);
				}
				stat++;
				statY += 18;
			}
			int msgY = box[8] - 18;
			// The result message shows in modes 2 and 3, and in mode 1 only from ageGroup 10.
			// Otherwise the activity name and progress bar are shown instead.
			if (this.mode2 != 0 && (this.mode2 != 1 || this.ageGroup >= 10)) {
				if (this.mode2 == 2) {
					if (this.screenId == 26) {
						int textY = msgY + 12 - Game.stepSize(this.ageGroup, 12);
						// The 12 px clip hides the text until stepSize lifts it from below the
						// line. This gives the result a scroll-in effect.
						g.setClip(0.0F, msgY, 240.0F, 12.0F);
						if (this.spriteSheet.weight < 0) {
							g.setPackedColor(Graphics.rgb(30, 30, 30));
							g.drawString(format("\u5831\u916c <0>", formatMoney((long) this.funds)), 120.0F, textY, 2);
						} else if (this.active) {
							g.setPackedColor(Graphics.rgb(0, 0, 255));
							g.drawString(localize("\u5927\u6210\u529f!!"), 120.0F, textY, 2);
						} else if (this.actionCode <= 0 && this.spriteSheet.weight >= 0) {
							g.setPackedColor(Graphics.rgb(30, 30, 30));
							g.drawString(localize("\u5931\u6557\u2026"), 120.0F, textY, 2);
						} else {
							g.setPackedColor(Graphics.rgb(30, 30, 30));
							g.drawString(localize("\u5b8c\u4e86"), 120.0F, textY, 2);
						}
						g.resetClip();
					}
				} else if (this.mode2 == 3) {
					g.setClip(0.0F, msgY - 1, 240.0F, 14.0F);
					int textY = msgY + 12 - Game.stepSize(this.ageGroup, 12);
					g.setColor(60, 100, 200);
					if (this.active) {
						g.setPackedColor(Graphics.rgb(0, 0, 255));
						g.drawString(localize("\u80fd\u529b\u304c\u5927\u5e45\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!"), 120.0F, textY, 2);
					} else if (this.actionCode <= 0 && this.spriteSheet.weight >= 0) {
						g.setPackedColor(Graphics.rgb(30, 30, 30));
						g.drawString(localize("\u5931\u6557\u2026"), 120.0F, textY, 2);
					} else {
						g.setPackedColor(Graphics.rgb(30, 30, 30));
						g.drawString(localize("\u80fd\u529b\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f"), 120.0F, textY, 2);
					}
					g.resetClip();
				}
			} else {
				g.setPackedColor(Graphics.rgb(60, 100, 200));
				String category = this.spriteSheet.category;
				// An empty or null category falls back to the event name formatted into the
				// template.
				g.drawString(category == null || category.length() == 0 ? format("<0>\u4e2d", this.spriteSheet.name) : category, 120.0F, msgY, 2);
				// In mode 1 the bar is drawn at a fixed 40 instead of the running ageGroup.
				int progress = this.mode2 == 1 ? 40 : this.ageGroup;
				this.gameData.drawBar(g, faceX, faceY, 48, progress, 28, 3);
				InputHandler.setRepeat(5, 20);
			}
			int bottomY = this.offsetForward(box[8]);
			if (this.showHelp) {
				g.setColor(0, 0, 0);
				layoutText(g, localize("\u4e86\u89e3"), 120, bottomY, 2, true, 10, true);
				InputHandler.clear();
			}
		} else if (this.screenId == 28) {
			int[] box = this.drawPanel(g, 218, 166, localize("\u30ec\u30d9\u30eb\u30a2\u30c3\u30d7\u4e2d"), 8, 24, 21, 4);
			int titleY = this.offsetBack(box[6]);
			g.setColor(30, 30, 30);
			g.drawString(this.currentEntry.name, 120.0F, titleY, 2);
			int faceX = box[9] + 10;
			int faceY = box[6] + 10;
			int frame = this.gameData.spriteIndex(24, this.animTick);
			int pose;
			if (this.mode2 >= 2) {
				frame = this.gameData.spriteIndex(25, this.ageGroup);
				pose = 25;
			} else {
				pose = 24;
			}
			this.faceIndex = 0;
			this.gameData.portraits.drawPortrait(g, faceX, faceY, 10, this.faceIndex);
			int charX = faceX + 24;
			int charY = faceY + 66 - 8;
			this.gameData.drawSprite(g, charX, charY, pose, frame, this.currentEntry.look, 4);
			int effectFrame = -1;
			// Same effect cycle as screen 26 but held for 120 ticks, which is eight cycles of 15
			// ticks.
			if (this.progressTicks >= 0 && this.progressTicks < 120) {
				effectFrame = this.progressTicks / 3 % 5;
			}
			if (effectFrame != -1) {
				this.gameData.iconSheet.drawIcon(g, charX, charY, 90, effectFrame);
			}
			if (this.mode2 >= 2) {
				this.gameData.drawStars(g, charX, charY - 35, 0, this.ageGroup);
			}
			if (this.mode2 < 2) {
				int rowY = charY - 55;
				if (this.mode2 == 0) {
					// In mode 0 the clip opens symmetrically around rowY as ageGroup grows. At
					// ageGroup 5 it spans rowY-10 to rowY+10.
					g.setClip(0.0F, rowY - this.ageGroup * 2, 240.0F, this.ageGroup * 4);
				}
				this.gameData.iconSheet.drawRow(g, charX, rowY, 15, 0, 2);
				if (this.mode2 == 0) {
					g.resetClip();
				}
			}
			int statX = faceX + 48 + 20;
			int statY = box[6] + 10;
			int stat = 0;
			while (stat < Student.levels.length) {
				int id = Student.levels[stat];
				int icon = Student.iconFor(id);
				if (icon != -1) {
					this.gameData.iconSheet.drawIcon(g, statX - (!isPortrait() ? 5 : 0), statY - 1, 13, icon);
				}
				g.setColor(60, 100, 200);
				g.drawString(font("11,-5,"), Student.statNames[id], statX + 20, statY);
				this.gameData.drawAmount(g, 34, (long) this.rows[stat][0], statX + 75 + (!isPortrait() ? 13 : 0), statY + 1, 0, 4);
				// In mode 1 the gains are revealed one stat at a time up to cursor2. The row at
				// cursor2 slides in while the earlier rows stay put.
				if (this.mode2 > 1 || this.mode2 == 1 && stat <= this.cursor2) {
					int deltaY = statY + 1;
					if (this.mode2 == 1 && this.cursor2 == stat) {
						deltaY += Game.stepSize(this.ageGroup * 2 - 12, 0);
					}
					g.setClip(0.0F, statY, 240.0F, 12.0F);
					this.gameData.drawLabel(g, 35, ";", this.rows[stat][1], "", statX + 75 + 5 + (!isPortrait() ? 13 : 0), deltaY, 0);
					g.resetClip();
				}
				stat++;
				statY += 18;
			}
			int msgY = box[8] - 18;
			g.setClip(0.0F, msgY, 240.0F, 12.0F);
			int lineY = msgY - 14;
			// The three values are joined with tabs because format fills <0>, <1> and <2> from
			// tab-separated fields. The first field is calcDiscount() minus 100, so 115 reads as
			// 15.
			String salaryLine = format("\u5e74\u4ff8 <0>%\uff71\uff6f\uff8c\uff9f <1> \u2192 <2>",
					this.currentEntry.calcDiscount() - 100 + "\t" + formatMoney((long) this.currentEntry.salary) + "\t" + formatMoney((long) this.funds));
			// Adding 1 to the selected count shows the level about to be reached.
			String levelLine = format("<0> Lv.<1> \u306b\u306a\u308a\u307e\u3059", this.currentEntry.getSelected().name + "\t" + (this.currentEntry.getSelectedCount() + 1));
			if (this.mode2 == 3) {
				int textY = lineY + Game.stepSize(this.ageGroup * 2, 14);
				g.setColor(30, 30, 30);
				g.drawString(localize("\u8ee2\u8077\u53ef\u80fd\u306a\u8077\u696d\u304c\u5897\u3048\u307e\u3057\u305f!!"), 120.0F, textY, 2);
				g.setColor(60, 100, 200);
				g.drawString(salaryLine, 120.0F, textY + 14, 2);
			} else {
				// The summary lines slide into place only after cursor2 has passed the last stat
				// row.
				if (this.mode2 == 1 && this.cursor2 >= Student.levels.length) {
					lineY += Game.stepSize(this.ageGroup * 2, 14);
				} else if (this.mode2 == 2) {
					lineY += 14;
				}
				g.setColor(30, 30, 30);
				g.drawString(salaryLine, 120.0F, lineY, 2);
				lineY += 14;
				g.setColor(60, 100, 200);
				g.drawString(levelLine, 120.0F, lineY, 2);
			}
			g.resetClip();
			int bottomY = this.offsetForward(box[8]);
			if (this.mode2 == 2) {
				g.setColor(0, 0, 0);
				// A non-empty levels2 means another level-up follows. The tap area is withheld and
				// input cleared, so the player cannot confirm this one early.
				if (this.levels2 != null && this.levels2.length != 0) {
					g.drawString(localize("\u3055\u3089\u306b\u2026"), 120.0F, bottomY, 2);
					this.gameData.iconSheet.drawIcon(g, box[7] - 5, box[2] - 3, 40);
					this.gameData.iconSheet.frames[40].play();
					InputHandler.clear();
				} else {
					int[] button = layoutText(g, localize("\u4e86\u89e3"), 120, bottomY, 2, true, 10, true);
					InputHandler.addTapArea(g, button[0], button[1], button[2], button[3]);
				}
			}
			if (this.mode2 == 3 && this.showHelp) {
				g.setColor(0, 0, 0);
				int[] button = layoutText(g, localize("\u4e86\u89e3"), 120, bottomY, 2, true, 10, true);
				InputHandler.addTapArea(g, button[0], button[1], button[2], button[3]);
			}
		} else if (this.screenId == 36) {
			// The panel grows 20 px for each item beyond three. For example, 5 items give a height
			// of 2*20 + 179 = 219.
			int[] box = this.drawPanel(g, 218, (this.itemIds.length - 3) * 20 + 179, format("<0> \u7d19\u9762\u69cb\u6210", this.gameData.tables.names[0]), 8, 24,
					21, 4);
			int iconX = box[9] + 10;
			int titleY = this.offsetBack(box[6]);
			// 5 selects the magazine name above the rows
			if (this.cursor2 == -1) {
				this.cursor2 = 5;
			}
			if (this.cursor2 == 5) {
				g.setColor(60, 100, 200);
			} else {
				g.setColor(0, 0, 0);
			}
			int[] titleArea = layoutText(g, this.gameData.tables.names[0], 120, titleY, 2, this.cursor2 == 5, 10, this.cursor2 == 5);
			int infoY = box[6] + 10;
			int labelX = iconX + 65;
			int magazineIndex = this.gameData.tables.values[32];
			// If no magazine index is stored, the first magazine with sampleTimes == 1 is used.
			if (magazineIndex == -1) {
				for (int i = 0; i < this.gameData.magazines.length; i++) {
					if (this.gameData.magazines[i].sampleTimes == 1) {
						magazineIndex = i;
						break;
					}
				}
			}
			this.gameData.drawCard(g, iconX, infoY + 2, Magazine.gridCell(this.gameData.pairIds[0], this.gameData.pairIds[1]), this.gameData.magazines[magazineIndex].issueNumber, true);
			g.setColor(60, 100, 200);
			g.drawString(font("10,,+1"), localize("\u8aad\u8005\u5c64"), labelX, infoY);
			String audience = Magazine.audienceLabel(this.gameData.pairIds[0], this.gameData.pairIds[1]);
			g.setColor(30, 30, 30);
			g.drawString(font("10,,+1"), audience, box[7] - 10, infoY, 4);
			int adY = infoY + 17;
			g.setColor(60, 100, 200);
			g.drawString(font("10,,+1"), localize("\u5e83\u544a\u6599"), labelX, adY);
			int bonus = Magazine.computeBonus(this.rows[0], this.rows[1]);
			g.setColor(0, 0, 255);
			g.drawString(font("10,,+1"), "+" + formatMoney((long) bonus), box[7] - 10, adY, 4);
			int feeY = adY + 17;
			g.setColor(60, 100, 200);
			g.drawString(font("10,,+1"), localize("\u539f\u7a3f\u6599"), labelX, feeY);
			int cost = 0;
			for (int i = 0; i < this.rows[1].length; i++) {
				// Only occupied slots in group 1 add their cost to the manuscript fee. Empty slots
				// marked -1 are skipped.
				cost = this.rows[1][i] != -1 ? this.gameData.upgrades[this.rows[1][i]].cost() + cost : cost;
			}
			g.setColor(255, 0, 0);
			g.drawString(font("10,,+1"), "-" + formatMoney((long) cost), box[7] - 10, feeY, 4);
			int rowY = box[6] + 65;
			int textX = iconX + 20;
			// Integer.MAX_VALUE means no row is selected, and it suppresses the arrow drawn after
			// the loop.
			int cursorX = Integer.MAX_VALUE;
			int row = 0;
			int cursorY = Integer.MAX_VALUE;
			while (row < this.itemIds.length) {
				// item ids encode group * 100 + slot
				int group = this.itemIds[row] / 100;
				int slot = this.itemIds[row] % 100;
				int entry = this.rows[group][slot];
				g.setPackedColor(Game.dividerColor);
				g.drawLine(box[9] + 2, rowY - 4, box[7] - 1, rowY - 4);
				if (group == 0) {
					g.setColor(40, 66, 133);
					Game.drawRoundBox(g, iconX - 2, rowY - 2, 16, 16, 2);
					g.setColor(60, 100, 200);
					Game.drawRoundBox(g, iconX - 1, rowY - 1, 14, 14, 2);
					g.setColor(255, 255, 255);
					g.drawString(font("10,,+1"), localize("\u5e83"), iconX, rowY);
				} else if (group == 1) {
					g.setColor(133, 66, 40);
					Game.drawRoundBox(g, iconX - 2, rowY - 2, 16, 16, 2);
					g.setColor(200, 100, 60);
					Game.drawRoundBox(g, iconX - 1, rowY - 1, 14, 14, 2);
					g.setColor(255, 255, 255);
					g.drawString(font("10,-2,+1"), localize("\u9023"), iconX, rowY);
				}
				int color = Graphics.rgb(30, 30, 30);
				if (entry == -1) {
					color = Graphics.rgb(60, 100, 200);
				}
				if (this.cursor2 == row) {
					int highlightX;
					// Filled rows start 18 px further right because an icon is drawn first. The
					// highlight and the tap region both follow that offset.
					if (entry == -1) {
						highlightX = textX;
					} else {
						highlightX = textX + 18;
					}
					g.setPackedColor(Game.selectFrame);
					g.fillRect(highlightX - 1, rowY - 1, box[7] - 10 - highlightX + 2, 14.0F);
					cursorX = box[7] - 10;
					color = Game.selectText;
					cursorY = rowY;
				}
				if (group == 0) {
					if (entry != -1) {
						this.gameData.drawFacility(g, textX + 1, rowY, this.gameData.facilities[entry], false, false);
						g.setPackedColor(color);
						g.drawString(font("10,,+1"), this.gameData.facilities[entry].name, textX + 18, rowY);
						g.setColor(0, 0, 255);
						g.drawString(font("10,,+1"), "+" + formatMoney((long) this.gameData.facilities[entry].income()), box[7] - 10, rowY, 4);
					} else {
						g.setPackedColor(color);
						g.drawString(localize("\u63b2\u8f09\u5e83\u544a\u3092\u9078\u3076"), textX + 18, rowY);
					}
				} else if (group == 1) {
					if (entry != -1) {
						this.gameData.drawSlot(g, textX, rowY - 1, entry);
						g.setPackedColor(color);
						g.drawString(font("10,,+1"), this.gameData.upgrades[entry].title, textX + 18, rowY);
						g.setColor(255, 0, 0);
						g.drawString(font("10,,+1"), "-" + formatMoney((long) this.gameData.upgrades[entry].cost()), box[7] - 10, rowY, 4);
					} else {
						g.setPackedColor(color);
						g.drawString(font("10,,+1"), localize("\u9023\u8f09\u8a18\u4e8b\u3092\u63b2\u8f09\u3059\u308b"), textX + 18, rowY);
					}
				}
				// The region id 0x20000 | row matches the cursor2 value the row represents.
				InputHandler.addRegion(g, 10, (entry == -1 ? textX : textX + 18) - 1, rowY - 1, box[7] - 10 - (entry == -1 ? textX : textX + 18) + 2, 14,
						0x20000 | row, RegionStyle.of(256));
				row++;
				rowY += 19;
			}
			// 131077 is 0x20000 | 5, the same value cursor2 uses for the magazine title.
			InputHandler.addRegion(g, 3, titleArea[0], titleArea[1], titleArea[2], titleArea[3], 131077, RegionStyle.of(256));
			if (cursorX != Integer.MAX_VALUE) {
				this.gameData.iconSheet.drawIcon(g, cursorX + 7, cursorY + 6, 3);
			}
			int bottomY = this.offsetForward(box[8]);
			if (this.cursor2 == 5) {
				g.setColor(60, 100, 200);
				g.drawString(localize("\u30bf\u30c3\u30c1\u3067\u540d\u524d\u3092\u5909\u66f4\u3057\u307e\u3059"), 120.0F, bottomY, 2);
			} else {
				// This branch assumes cursor2 is a valid index into itemIds whenever it is not 5.
				int group = this.itemIds[this.cursor2] / 100;
				int slot = this.itemIds[this.cursor2] % 100;
				int entry = this.rows[group][slot];
				CityFacility advert = null;
				CityUpgrade article = null;
				if (group == 0 && entry != -1) {
					advert = this.gameData.facilities[entry];
				}
				if (group == 1 && entry != -1) {
					article = this.gameData.upgrades[entry];
				}
				g.setColor(60, 100, 200);
				drawStatBars(g, box[9], bottomY, advert, article);
				if (group == 0) {
					this.gameData.iconSheet.drawIcon(g, 135.0F, bottomY, 14, 0);
					if (advert != null) {
						this.gameData.drawMark(g, (advert.isMaxed() ? 15 : 0) + 165, bottomY + 1, advert.rank, 4);
					}
					// For a maxed advert the bar is not drawn, so the branch for a maxed advert
					// inside this block is never taken.
					if (advert == null || !advert.isMaxed()) {
						if (advert == null) {
							bottomY++;
							this.gameData.drawBar(g, 170, bottomY, box[7] - 170, 0, 100, 3);
						} else if (advert.isMaxed()) {
							bottomY++;
							this.gameData.drawBar(g, 170, bottomY, box[7] - 170, 100, 100, 2);
						} else {
							bottomY++;
							this.gameData.drawBar(g, 170, bottomY, box[7] - 170, advert.exp, advert.expToNext(), 3);
						}
					}
				} else if (group == 1 && article != null) {
					int[] genres = article.genres();
					if (genres.length > 0) {
						g.setColor(60, 100, 200);
						g.drawString(font("10,,+1"), CityUpgrade.labels[genres[0]], box[7] - 30, bottomY, 4);
						g.setColor(30, 30, 30);
						g.drawString(font("10,,+1"), article.rankText(), box[7], bottomY, 4);
					}
				}
			}
		} else if (this.screenId == 37) {
			int[] box = this.drawPanel(g, 198, 166, localize("\u306f\u3058\u3081\u304b\u3089"), 8, 24, 21, 4);
			int hintY = this.offsetBack(box[6]);
			String hint = localize("\u2191\u2193\u3067\u79fb\u52d5 ");
			if (this.cursor2 == 0) {
				hint = hint + localize("\u30bf\u30c3\u30c1\u3067\u5909\u66f4");
			} else if (this.cursor2 == 1) {
				hint = hint + localize("\u30bf\u30c3\u30c1\u3067\u5909\u66f4");
			} else if (this.cursor2 == 2) {
				hint = hint + localize("\u30bf\u30c3\u30c1\u3067\uff7d\uff80\uff70\uff84");
			}
			g.setPackedColor(Graphics.rgb(60, 100, 200));
			g.drawString(hint, 120.0F, hintY, 2);
			int sceneIndex;
			// Cursor 0 shows scene 1 and any other cursor shows scene 0.
			if (this.cursor2 == 0) {
				sceneIndex = 1;
			} else {
				sceneIndex = 0;
			}
			this.widgets[sceneIndex].layers[0].setOffset(0, 0);
			int viewX = box[9] + 5;
			int viewY = box[6] + 5;
			int viewW = box[10] - 10;
			g.setColor(68, 19, 21);
			g.drawRect(viewX - 1, viewY - 1, viewW + 2, 60.0F);
			g.setClip(viewX, viewY, viewW, 58.0F);
			Vector vector = new Vector<>();
			for (int i = 0; i < this.gameData.slots.length; i++) {
				if (this.gameData.slots[i] != null && this.gameData.slots[i].hasFlag(2)) {
					vector.addElement(new Integer(i));
				}
			}
			int[] members = MathUtils.toIntArray(vector);
			Scenery scenery = this.widgets[sceneIndex];
			if (sceneIndex == 0) {
				scenery.draw(g, viewW / 2 + viewX, viewY + 58);
				this.gameData.drawCharacter(g, viewX + 25, viewY + 58 + 1, 3, this.gameData.spriteIndex(3, this.animTick), 0);
				// The walker moves left 1 px per tick from 40 px past the right edge. It switches
				// to the standing pose once the clamp holds it at viewX + 50.
				int walkerX = Game.clampValue(viewX + viewW + 40 - this.animTick, viewX + 50);
				if (walkerX == viewX + 50) {
					this.gameData.drawCharacter(g, walkerX, viewY + 58 + 1, 3, this.gameData.spriteIndex(3, this.animTick + 10), 1);
				} else {
					this.gameData.drawCharacter(g, walkerX, viewY + 58 + 1, 8, this.gameData.spriteIndex(8, this.animTick + 10), 1);
				}
				// After tick 160 two members slide in over 60 steps. This uses members[2] and
				// members[0], so at least three slots must carry flag 2.
				if (this.animTick > 160) {
					int slide = Game.stepSize(this.animTick - 160, 60);
					int memberX = viewX + viewW + 20 - slide;
					int pose;
					if (slide == 60) {
						pose = 4;
					} else {
						pose = 8;
					}
					this.gameData.drawCharacter(g, memberX, viewY + 58 + 1, pose, this.gameData.spriteIndex(pose, this.animTick + 30), members[2]);
					memberX += 20;
					this.gameData.drawCharacter(g, memberX, viewY + 58 + 1, pose, this.gameData.spriteIndex(pose, this.animTick + 20), members[0]);
				}
			} else {
				scenery.draw(g, viewW / 2 + viewX, viewY + 58 + 10);
				scenery.drawPart(g, viewX + 20, viewY + 58 - 10, 1, this.animTick / 10 % 2 + 0);
				scenery.drawPart(g, viewX + 40, viewY + 58 - 15, 1, this.animTick / 10 % 2 + 2);
				scenery.drawPart(g, viewX + viewW - 40, viewY + 58 - 12, 1, this.animTick / 10 % 2 + 4);
				// This is a 400-tick loop. For the first 200 ticks the runner crosses right to
				// left at 6 px per tick, then returns left to right.
				int loop = this.animTick % 400;
				int runnerX;
				if (loop < 200) {
					runnerX = viewX + viewW + 40 - loop * 6;
				} else {
					runnerX = viewX - 40 + (loop - 200) * 6;
				}
				int centerX = viewW / 2 + viewX + 10;
				int centerFrame = loop / 11 % 2 + 1;
				// Once started, walkFrame keeps counting until it wraps back to 0, so a reaction
				// animation finishes even after the runner has passed.
				if (Math.abs(centerX - runnerX) < 65 || this.walkFrame > 0) {
					this.walkFrame = (this.walkFrame + 1) % 4;
					centerFrame = this.walkFrame + 2;
				}
				int leftX = centerX - 20;
				this.gameData.drawCharacter(g, leftX, viewY + 58 - 8, leftX < runnerX ? 3 : 4, this.gameData.spriteIndex(3, this.animTick + 20), 1);
				this.gameData.drawCharacter(g, centerX, viewY + 58 - 6, centerX < runnerX ? 15 : 14, centerFrame, members[2]);
				if (loop < 200) {
					this.gameData.drawCharacter(g, runnerX, viewY + 58 - 2, 26, loop / 3 % 3 + 1, 0);
				} else {
					this.gameData.drawCharacter(g, runnerX, viewY + 58 - 2, 27, loop / 3 % 3 + 1, 0);
				}
			}
			g.resetClip();
			int fieldY = box[8] - 35;
			for (int i = 0; i < 2; i++) {
				int lineY = fieldY + i * 17;
				if (i == 0) {
					g.setColor(60, 100, 200);
					g.drawString(font("10,-1,+1"), localize("\u3042\u306a\u305f\u306e\u753a"), box[9] + 10 - (isPortrait() ? 0 : 5), lineY);
					g.setColor(0, 0, 0);
					int[] cell = layoutCellSimple(font("10,,+1"), g, this.labels2[i], box[7] - 10, lineY, this.cursor2 == 0, this.cursor2 == 0);
					// The ids 131072, 131073 and 131074 are 0x20000 | 0, 1 and 2. They match the
					// cursor2 values for the town field, the magazine field and the start button.
					InputHandler.addRegion(g, 2, cell[0], cell[1], cell[2], cell[3], 131072, RegionStyle.of(256).margin(20, 20, 20, 20));
				} else if (i == 1) {
					g.setColor(60, 100, 200);
					g.drawString(font("10,-1,+1"), localize("\u96d1\u8a8c\u306e\u540d\u524d"), box[9] + 10 - (isPortrait() ? 0 : 5), lineY);
					g.setColor(0, 0, 0);
					int[] cell = layoutCellSimple(font("10,,+1"), g, this.labels2[i], box[7] - 10, lineY, this.cursor2 == 1, this.cursor2 == 1);
					InputHandler.addRegion(g, 2, cell[0], cell[1], cell[2], cell[3], 131073, RegionStyle.of(256).margin(20, 20, 20, 5));
				}
			}
			int bottomY = this.offsetForward(box[8]);
			if (this.cursor2 == 2) {
				g.setColor(60, 100, 200);
			} else {
				g.setColor(0, 0, 0);
			}
			int[] startArea = layoutText(g, localize("\uff79\uff9e\uff70\uff91\u3092\uff7d\uff80\uff70\uff84\u3059\u308b"), 120, bottomY, 2,
					this.cursor2 == 2, 1, this.cursor2 == 2);
			InputHandler.addRegion(g, 2, startArea[0], startArea[1], startArea[2], startArea[3], 131074, RegionStyle.of(256).margin(20, 20, 5, 20));
		} else {
			this.drawScreen4(g);
		}
	}

	/**
	 * This resets Game before building the screen. The same text is split on tabs into labels2 and
	 * also shown whole in a text box capped at 3000 characters.
	 */
	public static MenuScreen parse(String text) {
		Game.reset();
		MenuScreen screen = new MenuScreen();
		screen.caption = null;
		screen.screenId = 0;
		screen.anchor = 0;
		screen.countB = 0;
		screen.cursor2 = 0;
		screen.columnIndex = 0;
		screen.kind = -1;
		screen.labels2 = StringUtil.split(text, "\t", true);
		screen.lineIndex = 0;
		screen.textBox = new TextBox();
		screen.textBox.setSize(172.0F, 60.0F);
		screen.textBox.setLimit(3000);
		screen.textBox.setTextColor(Graphics.rgb(7, 7, 7));
		screen.textBox.setSpacing(4);
		screen.textBox.setText(text);
		return screen;
	}

	public static MenuScreen ofPair(String text, String targets) {
		return create(1, text, targets);
	}

	private void moveSelection(int total, int height) {
		int n = this.cursor2;
		// With no entries the cursor is pinned to 0 and no scrolling is attempted.
		if (total <= 0) {
			n = 0;
		} else {
			// 131072 moves to the previous entry, 524288 to the next, both wrapping around
			if (keys.isPressed(131072)) {
				n--;
				// Adding total before the modulo keeps the result non-negative. Moving up from 0
				// with total 5 gives (-1 + 5) % 5 = 4, whereas Java's % alone would give -1.
				n = (n + total) % total;
			} else if (keys.isPressed(524288)) {
				n++;
				n %= total;
			}
			// Scrolling runs every call, even without a key press, so the view follows the cursor
			// after the list size changes.
			this.scrollTo(total, height, n);
		}
		this.cursor2 = n;
	}
}
