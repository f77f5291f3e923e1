package app.screen;

import app.Game;
import app.game.CityFacility;
import app.game.CityQuest;
import app.game.CityUpgrade;
import app.game.CityZone;
import app.game.Event;
import app.game.Expedition;
import app.game.Facility;
import app.game.Rank;
import app.game.Research;
import app.game.Stage;
import app.game.Student;
import map.Magazine;
import app.viewer.InputHandler;
import ralrarex.android.data.Packer;
import ralrarex.android.util.Localization;

import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Sprite;

/**
 * Menu scene that draws the map preview, the rate icons, the popup row list with its "new" badges,
 * and the scrolling student tables. Most geometry is built from fixed pixel constants and the rect
 * array passed in.
 */
public final class MenuScreen extends BaseScene {

	// ==================== フィールド ====================

	public int[] items5;

	// 第3階層メニューの項目データ
	private int[][] entries;

	private int listOffset;

	// 描画関連
	private int fontSize;
	private int index1;

	public int selection;
	public int subSelection;

	public Research resolvedItem;
	public Magazine magazine;
	public Rank rank;

	private int drawMode = 26;

	// 状態
	public int type3;
	private int cursor2;

	private void drawPanel(Graphics g, int x, int y, int w, int h, int color) {
		gameData.drawPanel(g, x, y, w, h, color);
	}

	// マップの一部を指定範囲に描画
	private void drawMapView(Graphics g, int x, int y, int left, int top, int right, int bottom) {
		long time = System.currentTimeMillis();
		int viewWidth = right - left;
		int viewHeight = bottom - top;
		gameData.prepareMap();
		long time2 = System.currentTimeMillis();

		g.setColor(0, 0, 0);
		// The black fill is 1 px larger on every side than the clip, which leaves a border around
		// the view.
		g.fillRect(x - 1, y - 1, viewWidth + 2, viewHeight + 2);
		g.setClip((float) x, (float) y, (float) viewWidth, (float) viewHeight);

		int[] coords = gameData.mapLayer.parts[0].getFrame(0, 0);
		long time3 = System.currentTimeMillis();

		// Centers the map horizontally using the width of the first part's frame, and drops it by
		// a quarter of that width. Scrolling by left and top shifts the origin in the opposite
		// direction.
		int drawX = x - left - coords[4] / 2 + 8;
		int drawY = coords[4] / 4 + (y - top);
		// Filtering is turned off for the map tiles and then restored in finally, so an exception
		// while drawing cannot leave it changed.
		boolean restore = g.isFiltering();
		g.setFiltering(false);

		try {
			gameData.groundLayer.draw(g, drawX, drawY, 0);
			long time4 = System.currentTimeMillis();

			gameData.mapLayer.draw(g, drawX, drawY, 0);
			long time5 = System.currentTimeMillis();

			gameData.drawOverlay(g);
			long time6 = System.currentTimeMillis();
		} finally {
			g.setFiltering(restore);
		}
		g.clearClip();
	}

	private void drawRateIcons(Graphics g, int x, int y, CityFacility facility, CityUpgrade upgrade) {
		if (facility == null && upgrade == null) return;

		// Facility gender rates take priority when both are given. Index 0 is drawn with the
		// gender labels, index 1 with the age labels.
		int[] values = (facility != null) ? facility.genderRates : upgrade.sizes;

		for (int i = 0; i < 2; i++) {
			int[] column = gameData.getColumnBounds(x, 120, 10, i, 2);
			int colorIdx = 0;
			int count = 0;

			if (i == 0) {
				if (values[i] == 0) continue;
				// The sign picks the label and color: a non-negative value uses slot 1, a negative
				// one slot 0. The absolute value is the number of icons drawn, and 0 draws
				// nothing.
				colorIdx = (values[i] >= 0) ? 1 : 0;
				count = Math.abs(values[i]);
				g.setPackedColor(CityFacility.genderColors[colorIdx]);
				g.drawString(Font.of("10,,+1"), CityFacility.genderNames[colorIdx], column[0], y);
			} else {
				if (values[i] == 0) continue;
				colorIdx = (values[i] >= 0) ? 1 : 0;
				count = Math.abs(values[i]);
				g.setPackedColor(CityFacility.ageColors[colorIdx]);
				g.drawString(Font.of("10,,+1"), CityFacility.ageNames[colorIdx], column[0], y);
			}

			// Centers count icons spaced 9 px apart to the left of the column's right edge. For
			// example, with 3 icons the row starts 9 px further left. Languages other than the
			// default shift the icons 6 px right.
			int offset = column[1] - 8 - 9 - (count - 1) * 9 / 2;
			for (int j = 0; j < count; j++) {
				gameData.icons.drawPart(g, offset + (Localization.isDefaultLanguage() ? 0 : 6) + j * 9, y, 35, 11);
			}
		}
	}

	// 行リスト
	private void drawMenuList(Graphics g, int x, boolean y) {
		// Each row is 25 px, plus 3 px of border. Three entries give 78 px. The x argument picks
		// the panel width and must be 0, 1 or 2.
		int listHeight = entries.length * 25 + 3;
		int panelWidth = new int[]{82, 75, 42}[x];

		int offsetX = 0;
		// The panel is shifted left or up so it stays inside the screen, measured against the
		// current graphics offset. For type3 93 it is always pinned to the bottom edge.
		if (g.getOffsetX() + panelWidth > screenInfo.getWidth()) {
			offsetX = screenInfo.getWidth() - panelWidth - g.getOffsetX();
		}
		int offsetY = 0;
		if (g.getOffsetY() + listHeight > screenInfo.getHeight()) {
			offsetY = screenInfo.getHeight() - listHeight - g.getOffsetY();
		}
		if (type3 == 93) {
			offsetY = screenInfo.getHeight() - listHeight - g.getOffsetY();
		}

		// 背景
		g.setColor(43, 43, 43);
		// index1 scales the panel in thirds, so 3 is full size and smaller values draw the panel
		// partly opened. The same factor drives the row sprite scale as per-mille (3 gives 1000).
		g.fillRectF(offsetX, offsetY, index1 * panelWidth / 3, index1 * listHeight / 3);

		g.setColor(59, 93, 133);
		g.fillRectF(offsetX, offsetY, (panelWidth - 1) * index1 / 3, (listHeight - 1) * index1 / 3);

		g.setColor(43, 43, 43);
		g.fillRectF(offsetX, offsetY, (panelWidth - 1) * index1 / 3, 0f);

		for (int i = 0; i < entries.length; i++) {
			int[] entry = entries[i];
			int scale = index1 * 1000 / 3;

			// Each panel width has two row images: even for normal, odd for the cursor row.
			int imageIndex = x * 2;
			if (i == cursor2) imageIndex += 1;

			this.gameData.drawScaled(g, offsetX + 1, offsetY + 1 + i * 25, this.gameData.icons.sprites[17],
				this.gameData.icons.atlas, imageIndex, scale, scale);

			int textX = offsetX + 10;
			if (x == 0) textX += 10;

			int rowY = offsetY + 5 + i * 25;
			int textY = rowY + 4;
			int labelX;

			if (type3 == 2) {
				// Maps entry kinds to icon slots 0 to 6. Any other kind falls back to slot 0.
				int iconId = 0;
				if (entry[0] == 18) iconId = 0;
				if (entry[0] == 10) iconId = 1;
				if (entry[0] == 25) iconId = 2;
				if (entry[0] == 31) iconId = 3;
				if (entry[0] == 21) iconId = 4;
				if (entry[0] == 14) iconId = 5;
				if (entry[0] == 0) iconId = 6;

				if (drawMode == 26) {
					Game.drawIcon(g, textX - 17, rowY - 1, this.gameData.icons.sprites[13], iconId, 20, 20);
				} else {
					Game.drawIcon(g, textX - 16, rowY + 0, this.gameData.icons.sprites[13], iconId, 17, 17);
				}

				labelX = offsetX + panelWidth / 2 + 9;

				InputHandler.addArea(g, 8, offsetX, offsetY + i * 25, panelWidth, 25, 0x20000 | i);
			} else {
				if (type3 == 8) labelX = textX - 4;
				else if (type3 == 93) labelX = textX - 6;
				else labelX = textX;

				InputHandler.addArea(g, 9, offsetX, offsetY + i * 25, panelWidth, 25, 0x20000 | i);
			}

			if (i == cursor2) textY -= 1;

			// Entries whose second value is 0 are greyed out whether or not the cursor is on them.
			if (entry[1] == 0) g.setPackedColor(Graphics.rgb(128, 128, 128));
			else if (i != cursor2) g.setPackedColor(Graphics.rgb(0, 0, 0));
			else g.setPackedColor(Graphics.rgb(255, 255, 255));

			if (type3 == 2) {
				g.drawStringAnchored(Font.of("11,,"), typeNames[entry[0]], labelX, textY, 2);
			} else {
				g.drawString(Font.of("11,,"), typeNames[entry[0]], labelX, textY);
			}

			// 新着マークを出すかどうか
			boolean flag = false;

			// Each entry kind checks its own source. Kind 21 checks research, tasks, facilities
			// and more, so one badge stands for all of them. Every loop stops as soon as flag
			// becomes true.
			if (entry[0] == 28 || entry[0] == 21) {
				int[] ids = this.gameData.getResearchIndices();
				for (int j = 0; j < ids.length && !flag; j++) {
					flag = this.gameData.research[ids[j]].unlocked;
				}
			}

			if (entry[0] == 23 || entry[0] == 21) {
				for (int j = 0; j < this.gameData.tasks.length && !flag; j++) {
					if (this.gameData.tasks[j].state == 1) flag = this.gameData.tasks[j].started;
				}
			}

			if (entry[0] == 27 || entry[0] == 21) {
				for (int j = 0; j < this.gameData.research.length && !flag; j++) {
					Research research = this.gameData.research[j];
					if (research.state == 1 && research.kind == 0 && research.hasFlag(2) && research.getRemaining() > 0) {
						flag = this.gameData.research[j].unlocked;
					}
				}
			}

			if (entry[0] == 22 || entry[0] == 21) {
				for (int j = 0; j < this.gameData.facilities.length && !flag; j++) {
					Facility facility = this.gameData.facilities[j];
					if (facility.state == 1 && (!facility.hasFlag(2) || facility.remainingTime <= 0L && facility.startTime <= 0L)) {
						flag = facility.started;
					}
				}
			}

			if (entry[0] == 10 || entry[0] == 12) {
				for (int j = 0; j < this.gameData.students.length && !flag; j++) {
					Student student = this.gameData.students[j];
					if (student.state == 2) flag = student.started;
				}
			}

			if (entry[0] == 10 || entry[0] == 16) {
				for (int j = 0; j < this.gameData.events.length && !flag; j++) {
					Event event = this.gameData.events[j];
					if (event.state == 1) flag = event.justStarted;
				}
			}

			if (entry[0] == 10 || entry[0] == 11) {
				for (int j = 0; j < this.gameData.cityQuests.length && !flag; j++) {
					CityQuest cityQuest = this.gameData.cityQuests[j];
					if (cityQuest.state == 1) flag = cityQuest.completed;
				}
			}

			if (entry[0] == 25) {
				for (int j = 0; j < this.gameData.stages.length && !flag; j++) {
					Stage stage = this.gameData.stages[j];
					if (stage.state == 1) {
						// Only stage slots up to the current rank are checked, and never past
						// getStageCount(). With rank 2 and 5 stages, that is slots 0, 1 and 2.
						for (int k = 0; k <= stage.rank && k < stage.getStageCount() && !flag; k++) {
							flag = stage.unlocked[k];
						}
					}
				}
			}

			if (entry[0] == 14 || entry[0] == 36) {
				for (int j = 0; j < this.gameData.residents.length && !flag; j++) {
					if (this.gameData.residents[j].state == 1) flag = this.gameData.residents[j].started;
				}
			}

			if (entry[0] == 14 || entry[0] == 33) {
				for (int j = 0; j < this.gameData.projects.length && !flag; j++) {
					if (this.gameData.projects[j].state == 1) flag = this.gameData.projects[j].started;
				}
			}

			if (entry[0] == 14 || entry[0] == 29) {
				for (int j = 0; j < this.gameData.students.length && !flag; j++) {
					if (this.gameData.students[j].state == 2) flag = this.gameData.students[j].started;
				}
			}

			if (entry[0] == 31) {
				for (int j = 0; j < this.gameData.zones.length && !flag; j++) {
					CityZone zone = this.gameData.zones[j];
					if (zone.state == 1 && zone.started) {
						// A zone needing selectable (flag 4) or assignable (flag 8) residents gets
						// no badge while there are none. In that case continue moves on to the
						// next zone.
						if (zone.hasFlag(4)) {
							int count = 0;
							for (int k = 0; k < this.gameData.residents.length; k++) {
								if (this.gameData.residents[k].isSelectable()) count++;
							}
							if (count == 0) continue;
						}
						if (zone.hasFlag(8)) {
							int count = 0;
							for (int k = 0; k < this.gameData.residents.length; k++) {
								if (this.gameData.residents[k].isAssignable()) count++;
							}
							if (count == 0) continue;
						}
						flag = true;
						break;
					}
				}
			}

			if (flag) {
				this.gameData.icons.drawBadge(g, textX - 18, rowY - 1, 19);
			}

			if (i == cursor2 && y) {
				if (Game.isActive(this)) {
					int pad = 0;
					if (x == 2) pad = 3;
					int arrowX = offsetX;
					if (type3 == 9) arrowX -= 8;

					// Panels placed at x 120 or more get the arrow on their left side. Others get
					// it past their right edge.
					if (offsetX >= 120) {
						Sprite arrow = this.gameData.icons.sprites[4];
						arrow.draw(g, arrowX - 2, rowY + 8, this.gameData.icons.atlas);
					} else {
						Sprite arrow = this.gameData.icons.sprites[3];
						arrow.draw(g, pad + (1 + arrowX + panelWidth + 1), rowY + 8, this.gameData.icons.atlas);
					}
				}
			}
		}
	}

	private void drawText(Graphics g, String text, int x, int y, int color, boolean shadow, boolean border) {
		gameData.drawText(g, text, x, y, color, shadow, border, this, fontSize);
	}

	// スクロール用のタッチ領域を登録
	private static void addScrollArea(Graphics g, int[] rect, int total, int visible, int kind) {
		// The bar is 3 px wide at the right edge (rect[7] + 2). Its height spans rect[6] to
		// rect[8], minus 2 px.
		InputHandler.addAreaWithValue(g, 12, rect[7] + 2, rect[6] + 1, 3, rect[8] - rect[6] - 2 + 0, 262144,
			Packer.pack(new int[]{total, visible, kind}));
	}

	private void drawStudentList(Graphics g, int[] rect, int mode, int[] indices) {
		drawStudentListRows(g, rect, mode, indices, 7, null);
	}

	private void drawStudentListRows(Graphics g, int[] rect, int mode, int[] indices, int max, boolean[] marked) {
		int rightX = rect[9] + 10;

		// The scroll area reports the total row count and the visible row count, so the scrollbar
		// covers indices.length rows, max at a time.
		addScrollArea(g, rect, indices.length, max, 131072);

		int minY = rect[6] - 16;
		g.setColor(60, 100, 200);

		if (mode == 0) {
			g.drawString(Font.of("10,,+1"), Localization.localize("名前"), rightX + 20, minY);
			g.drawString(Font.of("10,,+1"), Localization.localize("職業"), rightX + 55, minY);
			this.gameData.icons.drawHeaderIcon(g, rect[7] - 70, minY + 4, 14, 4, 2);
			g.drawStringAnchored(Font.of("10,,+1"), Localization.localize("年俸"), rect[7] - 10, minY, 4);
		} else if (mode == 1) {
			g.drawString(Font.of("9,-3,+2"), Localization.localize("名前"), rightX + 20, minY);

			for (int i = 0; i < Student.levels.length; i++) {
				int statIdx = Student.levels[i];
				if (!Localization.isDefaultLanguage() && statIdx == 1) {
					// The column spacing is 34 px in the default language. Otherwise it is 40 px
					// for stat 1 and 42 px for the other stats. The value rows below always use 34
					// px.
					g.drawStringAnchored(Font.of("9,+10,+2"), Student.statNames[statIdx], (rect[7] - 10 + 5) + (i - Student.levels.length + 1) * (34 + (Localization.isDefaultLanguage() ? 0 : 6)), minY, 4);
				} else {
					g.drawStringAnchored(Font.of("9,+10,+2"), Student.statNames[statIdx], (rect[7] - 10 + 5) + (i - Student.levels.length + 1) * (34 + (Localization.isDefaultLanguage() ? 0 : 8)), minY, 4);
				}
			}
		} else if (mode == 2) {
			g.drawStringAnchored(Font.of("10,,+1"), Student.statNames[4], rect[7] - 65 + 6, minY, 4);
			g.drawStringAnchored(Font.of("10,,+1"), Localization.localize("費用"), rect[7] - 10, minY, 4);
		}

		int rowY = rect[6] + 9;

		// Draws at most max rows starting at listOffset, and stops early when indices runs out, so
		// an empty indices draws only the headers. Each row is 16 px tall, starting 9 px below
		// rect[6].
		for (int i = listOffset; i < listOffset + max; i++) {
			if (i >= indices.length) break;

			Student student = this.gameData.students[indices[i]];

			if (cursor2 == i) {
				int right = rect[7] - 10 + 1;
				g.setPackedColor(Game.cursorColor);
				g.fillArea(rightX + 20 - 1, rowY - 1, right, rowY + 12 + 1);
			}

			InputHandler.addArea(g, 11, rightX - 1, rowY - 1, rect[7] - 10 - rightX + 2, 14, 0x20000 | i);

			// The clip starts 16 px above the character's baseline (rowY + 13), so the sprite
			// cannot bleed upward into the previous row. Its size is fixed at 240 regardless of
			// rect.
			g.setClip(0.0F, rowY + 13 - 16, 240.0F, 240.0F);
			// When marked is non-null, it is indexed by the list position i, not by the student
			// index, so it must be at least as long as indices.
			if (marked != null && marked[i]) {
				this.gameData.drawCharacterTinted(g, rightX + 7, rowY + 13, 1, 0, student.look, 576);
				this.gameData.icons.drawPart(g, rightX - 12, rowY, 78, 0);
			} else {
				this.gameData.drawCharacter(g, rightX + 7, rowY + 13, 1, 0, student.look);
			}
			g.clearClip();

			if (cursor2 == i) {
				g.setPackedColor(Game.selectedTextColor);
			} else {
				g.setPackedColor(Game.textColor);
			}

			if (cursor2 == i) {
				g.setPackedColor(Game.selectedTextColor);
			} else {
				g.setPackedColor(Game.textColor);
			}

			if (mode == 0) {
				Expedition expedition = student.getSelected();
				g.drawString(Font.of("10,,+1"), student.category, rightX + 20, rowY);
				g.drawString(Font.of("10,,+1"), expedition.name, rightX + 55, rowY);
				this.gameData.drawLevel(g, rect[7] - 70, rowY, student.getSelectedCount(), 2);
				// Salaries are shown in ten-thousands, right-aligned to rect[7] - 10.
				g.drawStringAnchored(Font.of("10,,+1"), formatTenThousandDefault((long) student.amount), rect[7] - 10, rowY, 4);
			} else if (mode == 1) {
				g.drawString(Font.of("10,,+1"), student.category, rightX + 20, rowY);

				for (int j = 0; j < Student.levels.length; j++) {
					int statIdx = Student.levels[j];
					g.drawString(Font.of("10,,+1"), student.calcValue(statIdx), rect[7] - 10 + (j - Student.levels.length + 1) * 34, rowY);
				}
			} else if (mode == 2) {
				g.drawString(Font.of("10,,+1"), student.name, rightX + 20, rowY);
				g.drawString(Font.of("10,,+1"), student.calcValue(4), rect[7] - 65, rowY);
				g.drawStringAnchored(Font.of("10,,+1"), formatTenThousandDefault((long) student.getLimit()), rect[7] - 10, rowY, 4);
			}

			// カーソル行の矢印
			if (Game.isActive(this) && cursor2 == i && items5.length > 0 && items5[cursor2] > -10) {
				this.gameData.icons.sprites[4].draw(g, rightX - 12, rowY + 6, this.gameData.icons.atlas);
			}

			rowY += 16;
		}
	}

}
