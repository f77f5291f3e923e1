package app.screen;

import app.game.Expedition;
import app.game.CityFacility;
import app.game.CityUpgrade;
import app.game.Event;
import app.game.Facility;
import app.game.Item;
import app.game.Plot;
import app.game.Quest;
import app.game.Rank;
import app.game.Research;
import app.game.Student;
import app.Game;
import app.MathUtils;
import app.viewer.InputHandler;
import map.Building;
import map.Building2;
import map.Magazine;
import map.Soldier;

import java.util.Vector;
import ralrarex.android.gesture.RegionStyle;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.TextTable;

public final class MenuScreen extends BaseScene {

	public static final String caption2 = TextTable.get("\u306f\u3044\t\u3044\u3044\u3048");
	protected static final String[][] optionValues = {
		new String[] {
			TextTable.get("\u63cf\u753b\u512a\u5148"), TextTable.get("\u901f\u5ea6\u512a\u5148")
		}, new String[] {
			TextTable.get("\u9ad8\u901f"), TextTable.get("\u666e\u901a")
		}, new String[0], new String[0]
	};
	public Facility host;
	public Quest owner;
	public int[] itemIds;
	public int[] levels;
	public int[][] rows;
	public int[][] gridFlags;
	public int[][][] adSlots;
	public int[] bonusValues;
	public int[] modes;
	public Vector bonuses;
	public Vector extraList;
	public Vector altList;
	public int cursorIndex;
	public int cooldown;
	private int[] resultBuffer;
	private boolean[] changedFlags;
	public long lastTapTime;
	private int scrollOffset;
	private int[] cursorPos;
	private int animTick;
	private int ageGroup;
	public int selectedIndex;
	public int actionCode;
	public int funds;
	public int mode2;
	public boolean showHelp;
	public String title3;
	public String[] labels2;
	public int selectedRow;
	public int columnIndex;
	public Soldier detail;
	public Student currentEntry;
	public Research item;
	public Event spriteSheet;
	public Rank agency;
	public Building2 buildings;
	public CityUpgrade effectSet;
	public int lastColumn = -1;
	public int screenId;
	private int cursor2;
	private int anchor;

	/**
	 * Draws the screen selected by screenId, one of 76, 77, 78/85, 80/81 and 82; any other id
	 * falls through to paintScreen.
	 */
	private void drawScreen8(Graphics g) {
		int i;

		// Screen 76: a grid of students, one row per rows[] entry and one cell per column, with
		// the student under cursorPos shown at the top.
		if (screenId == 76) {
			int[] ai = drawWindow(g, 218, 186, getLabel("\u4f5c\u696d\u73ed\u306e\u5909\u66f4"), 8, 8, 8, 0);

			Game.drawFrame(g, ai[9], ai[6], ai[7], ai[6] + 60);

			int k = ai[6];
			int i1;

			// The portrait is clipped to the 40-pixel box left of the divider line, so the
			// character sprite cannot spill into the stats area.
			g.setClip(ai[9] + 1, ai[6] + 1, 39F, 59F);
			i1 = ai[6] + 60;
			gameData.sprites.drawAligned(g, ai[9] + 20, i1 + 1, 10, 0, 66);

			Student student = null;
			// cursorPos[0] is the column and cursorPos[1] the row; a cell value of -1 marks an
			// empty slot, so no student is drawn.
			i = rows[cursorPos[1]][cursorPos[0]];

			if (i != -1) {
				student = gameData.students[i];

				gameData.drawCharacter(g, ai[9] + 20, i1 - 4, 7, gameData.getFrameIndex(7, animTick), student.iconId);
			}

			g.clearClip();
			g.setColor(Game.PAINT_BORDER);
			g.drawLine(ai[9] + 40, k, ai[9] + 40, i1 - 1);

			int j = ai[9] + 40 + 10;

			i1 = ai[6] + 7;
			g.setColorRgb(30, 30, 30);

			if (student != null) {
				g.drawString(getAcResource("10,-3,+1"), student.name, j, i1);

				Expedition clause = student.getSelected();

				g.setColorRgb(60, 100, 200);
				g.drawString(getAcResource("10,-10,+1"), clause.name, ai[7] - 80, i1);
				gameData.ui.drawAligned(g, ai[7] - 10 - 12, i1 + 4, 14, 4, 4);
				gameData.drawCount(g, ai[7] - 10, i1, student.getSelectedCount(), 4);
			}

			i1 += 19;

			int l = cursorPos[1];

			for (int i2 = 0; i2 < Student.STAT_TYPES.length; i2++) {
				int j2 = Student.STAT_TYPES[i2];

				// Stats are laid out two per line: i2 % 2 picks the column and i2 / 2 the line, 17
				// pixels apart, so four stat types fill two lines.
				int ai5[] = gameData.layoutSlot(j - (!isPortrait() ? 4 : 0), (ai[7] - 10) + (!isPortrait() ? 6 : 0),
						9, i2 % 2, 2);
				int k3 = i1 + (i2 / 2) * 17;

				// The && binds tighter than ||, so stat types 1 and 2 are highlighted on every
				// row, while type 3 is highlighted only when the cursor is on row 0.
				if (l == 0 && j2 == 3 || j2 == 1 || j2 == 2) {
					g.setColorRgb(0, 255, 128);
					g.fillRect(ai5[0] - 4, k3 - 2, (ai5[1] - ai5[0]) + 8, 16F);
				}

				int i4 = Student.iconFor(j2);

				if (i4 != -1) {
					gameData.ui.draw(g, ai5[0] - 1, k3 - 2, 13, i4);
				}
				g.setColorRgb(60, 100, 200);
				g.drawString(getAcResource("9,-3,+1"), Student.statNames[j2], (ai5[0] + 20) - 3, k3);
				if (student != null) {
					gameData.drawNumber(g, 34, student.calcValue(j2),
							ai5[1] + (!isPortrait() ? 3 : 0), k3 + 1, 0, 4);
				}
			}

			Game.drawFrame(g, ai[9], ai[6] + 60 + 2, ai[7], ai[8]);

			i1 = ai[6] + 60 + 7;
			int l1 = ai[9] + 30;
			// Cell width: the space right of the row icons is split into six cells, and j3 adds a
			// 2-pixel gap between them.
			int i3 = ((ai[7] - 5) - l1 - 10) / 6;
			int j3 = i3 + 2;

			// 0x7fffffff means no cell is selected yet; the cursor marker at the end is drawn only
			// if a selected cell sets k5.
			int k5 = 0x7fffffff;
			int l5 = 0x7fffffff;

			// The first building of lists 8 and 7 is the fallback type; the loops below replace it
			// with the first building whose rotation is 2. firstElement needs both lists to be
			// non-empty.
			Item definition = ((Building) gameData.slotTable.lists[8].firstElement()).type;
			Item definition2 = ((Building) gameData.slotTable.lists[7].firstElement()).type;

			for (int j1 = 0; j1 < gameData.slotTable.lists[7].size(); j1++) {
				Building building = (Building) gameData.slotTable.lists[7].elementAt(j1);

				if (building.getRotation() != 2) {
					continue;
				}

				definition2 = building.type;
				break;
			}

			for (int k1 = 0; k1 < gameData.slotTable.lists[8].size(); k1++) {
				Building building2 = (Building) gameData.slotTable.lists[8].elementAt(k1);

				if (building2.getRotation() != 2) {
					continue;
				}

				definition = building2.type;
				break;
			}

			for (int i7 = 0; i7 < rows.length; i7++) {
				String classNames[] = Student.classNames;

				int l9 = ai[9] + (l1 - ai[9]) / 2 + 2;
				gameData.sprites.draw(g, l9 - 10, (i1 + 2) - 2, 55, i7);

				int j4 = l1;

				for (int k4 = 0; k4 < rows[i7].length; k4++) {
					int k2 = 0;

					if (cursorPos[1] == i7 && cursorPos[0] == k4) {
						k2 = 1;
					}

					gameData.sprites.draw(g, j4, i1, 56, k2 == 0 ? 0 : 1);
					g.setClip(j4 + 1, i1 + 1, i3 - 2, 38F);

					if (k2 != 0) {
						k5 = (j4 + i3) + 3;
						l5 = (i1 + 10);
					}

					// region id: column in bits 8 and up, row in the low bits
					InputHandler.addRegion(g, 26, j4 + 1, i1 + 1, i3 - 2, 38, i7 << 0 | (0x100000 | k4 << 8));

					int i5 = j4 + i3 / 2;
					int j5 = i1 + 38;
					Student student1;

					if (rows[i7][k4] != -1) {
						student1 = gameData.students[rows[i7][k4]];
					} else {
						student1 = null;
					}

					int charX = i5 + 4;
					int charY = j5 + 3;
					int tileX = charX - 8;
					int tileY = charY - 4;

					gameData.gauges[0].draw(g, tileX, tileY, definition.panelIndex, 2);

					// When mode2 is 1, the cell at cursorPos[2]/[3] shows its student lifted and
					// bobbing, drawn outside the clip. The clip is then set again for the rest of
					// the cell.
					if (mode2 == 1 && cursorPos[3] == i7 && cursorPos[2] == k4) {
						if (student1 != null) {
							gameData.sprites.draw(g, charX, charY, 23);
						}

						g.clearClip();
						int l2 = (charY - 28) + ((animTick / 2) % 2);

						gameData.ui.draw(g, charX - 1, l2 - 5, 84);

						if (student1 != null) {
							gameData.drawCharacter(g, charX - 1, ((charY - 3) + ((animTick / 2) % 2)) - 5, 30, 2, student1.iconId);
						}

						g.setClip(j4 + 1, i1 + 1, i3 - 2, 38F);
					} else if (student1 != null) {
						gameData.drawCharacter(g, charX, charY - definition.getBlockCount(), 13, 6, student1.iconId);
					}

					tileX += 0;
					tileY += 16;

					gameData.gauges[0].draw(g, tileX, tileY, definition2.panelIndex, 2);

					int ai6[] = definition2.getOffset(2);

					if (i7 == 0) {
						gameData.sprites.draw(g, ai6[0] + tileX, ai6[1] + tileY - definition2.getBlockCount(), 4, 2, 1);
					} else {
						gameData.sprites.draw(g, ai6[0] + tileX, ai6[1] + tileY - definition2.getBlockCount(), 15, student1 == null ? 0 : 3);
					}

					// The lifted student has already been drawn above, so the grade-paced
					// animation is skipped for that cell.
					if (student1 != null && (mode2 != 1
							|| cursorPos[3] != i7 || cursorPos[2] != k4)) {
						if (i7 == 0) {
							int i10 = student1.grade;
							int k10;

							// Lower grades get a larger frame divisor, so the animation runs
							// slower: grade 25 gives 6, grade 45 gives 4, and 50 or above gives 3.
							if (i10 < 30) {
								k10 = 6;
							} else if (i10 < 40) {
								k10 = 5;
							} else if (i10 < 50) {
								k10 = 4;
							} else {
								k10 = 3;
							}

							int j11;

							// For the first half of each k10 * 8 tick cycle the frames alternate
							// 6/7, and for the second half 6/8. With k10 = 4 the cycle is 32
							// ticks.
							if (animTick % (k10 * 8) < k10 * 4) {
								j11 = (animTick / k10) % 2 + 6;
							} else {
								j11 = ((animTick / k10) % 2) * 2 + 6;
							}

							gameData.drawCharacter(g, charX, charY - definition.getBlockCount(), 12, j11, student1.iconId);
						} else if (i7 == 1) {
							int j10 = student1.grade;
							int l10;

							if (j10 < 30) {
								l10 = 6;
							} else if (j10 < 40) {
								l10 = 5;
							} else if (j10 < 50) {
								l10 = 4;
							} else {
								l10 = 3;
							}

							int k11;

							if (animTick % (l10 * 2) < l10) {
								k11 = 12;
							} else {
								k11 = 11;
							}

							// Over a 45-tick cycle, flag 512 is set for 3 ticks and cleared for 3
							// during the first 30 ticks, and stays off for the last 15.
							int l12 = animTick % 45;
							int i13 = 0;

							if (l12 < 30 && (l12 / 3) % 2 == 0) {
								i13 = 512;
							}

							gameData.drawCharacterWithFlags(g, charX, charY - definition.getBlockCount(), 12, k11, student1.iconId, i13);
						}
					}

					// Row 0 draws frame 1 of this sprite behind the character and frame 3 after
					// it, so the character appears between the two layers.
					if (i7 == 0) {
						gameData.sprites.draw(g, ai6[0] + tileX, ai6[1] + tileY - definition2.getBlockCount(), 4, 2, 3);
					}

					if (i7 == 1) {
						gameData.sprites.draw(g, ai6[0] + tileX + 12, ai6[1] + tileY - definition2.getBlockCount() + 6, 16, 4);
					}

					g.clearClip();
					j4 += j3;
				}

				// Each row takes 43 pixels: the 38-pixel cell plus its spacing.
				i1 += 43;
			}

			if (k5 != 0x7fffffff) {
				gameData.ui.draw(g, k5, l5, 3, animTick % gameData.ui.animations[3].getFrameCount());
			}
		} else if (screenId == 77) {
			int[] ai1 = drawWindow(g, 218, 166, getLabel("\u8aad\u8005\u5c64\u306e\u5909\u66f4"), 8, 8, 21, 4);
			int j8 = ai1[9] + (ai1[10] - 64) / 2 + 40;
			int k8 = ai1[6] + 30;
			gameData.sprites.drawAligned(g, j8, k8, 58, 0);

			int i9 = itemIds[0] * 9 / 100 + j8 + 5;
			int l11 = itemIds[1] * 9 / 100 + k8 + 5;

			if (mode2 == 0) {
				// While mode2 is 0 the marker flashes, switching frame every 6 ticks for the first
				// 30 ticks of ageGroup.
				if (ageGroup < 30 && (ageGroup / 6) % 2 == 0) {
					gameData.sprites.draw(g, i9, l11, 59, 1);
				} else {
					gameData.sprites.draw(g, i9, l11, 59, 0);
				}
			} else {
				gameData.sprites.draw(g, i9, l11, 59, 0);
			}

			if (!isPortrait()) {
				g.setColor(Graphics.rgb(0, 0, 255));
				g.drawString(getAcResource(",+4,"), getLabel("\u7537\u6027 "), 113F, 116F, 2);
				g.drawString(getAcResource("10,-2,+1"), getLabel("\u82e5\u8005"), 161F, 76F, 2);
				g.setColor(Graphics.rgb(255, 0, 0));
				g.drawString(getAcResource(",-12,"), getLabel("\u5973\u6027 "), 213F, 116F, 2);
				g.drawString(getAcResource("10,-3,+1"), getLabel("\u4e2d\u5e74"), 163F, 160F, 2);
			} else {
				// In portrait the axis labels are drawn one character at a time, 12 pixels apart,
				// so they stack vertically beside or above the chart.
				for (int j9 = 0; j9 < CityFacility.genderNames.length; j9++) {
					String s = CityFacility.genderNames[j9];

					g.setColor(CityFacility.genderColors[j9]);
					int i14 = (j8 - 12) - 5;
					int m14 = k8 + (64 - s.length() * 12) / 2;

					if (j9 == 1) {
						i14 = j8 + 64 + 5;
					}

					for (int i12 = 0; i12 < s.length(); i12++) {
						g.drawString(String.valueOf(s.charAt(i12)), i14, m14);
						m14 += 12;
					}
				}

				for (int k9 = 0; k9 < CityFacility.ageColors.length; k9++) {
					String s1 = CityFacility.ageNames[k9];

					g.setColor(CityFacility.ageColors[k9]);

					int j14 = j8 + (64 - g.getFont().stringWidth(s1)) / 2;
					int n14 = k8 - 12 - 3;

					if (k9 == 1) {
						n14 = k8 + 64 + 3;
					}

					for (int k12 = 0; k12 < s1.length(); k12++) {
						g.drawString(String.valueOf(s1.charAt(k12)), j14, n14);
						j14 += 12;
					}
				}

			}
			int k14 = levels[0];
			int ai2[] = rows[0];

			// Mode 2 shows the new level and range from index 1. Otherwise index 0, the current
			// one, is used.
			if (mode2 == 2) {
				k14 = levels[1];
				ai2 = rows[1];
			}

			j8 = ai1[9] + ((j8 - 15) - ai1[9]) / 2;
			gameData.drawCover(g, j8, k8, -1, -1, true, 2);
			int l13 = k8 + 3;

			// Mode 1 slides the old and new covers past each other inside a clipped box. Game.wave
			// drives the 45-pixel offset.
			if (mode2 == 1) {
				g.setClip((j8 - 27) + 1, k8 + 1, 53F, 40F);

				int c = Game.wave(ageGroup * 3, 45);

				gameData.drawCover(g, j8 + c, l13, k14, gameData.getPalette().colorIndex, false, 2);
				gameData.drawCover(g, c + j8 - 45, l13, levels[1], gameData.getPalette().colorIndex, false, 2);
				g.clearClip();
			} else {
				gameData.drawCover(g, j8, l13, k14, gameData.getPalette().colorIndex, false, 2);
			}

			k8 += 52;
			g.setColorRgb(60, 100, 200);
			g.drawString(getAcResource("10,+5,+1"), getLabel("\u5bfe\u8c61\u8aad\u8005"), j8, k8, 2);
			k8 += 15;
			g.setColorRgb(30, 30, 30);

			if (mode2 == 1) {
				g.setClip(0.0F, k8, 240F, 13F);

				int l8 = Game.wave(ageGroup * 1, 13);

				g.drawString(getAcResource("10,+5,+1"), Magazine.audienceLabel(ai2[0], ai2[1]), j8, k8 - l8, 2);
				g.drawString(getAcResource("10,+5,+1"), Magazine.audienceLabel(rows[1][0], rows[1][1]), j8, (k8 - l8) + 13, 2);
				g.clearClip();
			} else {
				String s2 = Magazine.audienceLabel(ai2[0], ai2[1]);

				g.drawString(getAcResource("10,+5,+1"), s2, j8, k8, 2);
			}

			k8 = footerRowY(ai1[8]);
			g.setColorRgb(30, 30, 30);

			if (mode2 == 2) {
				String s3 = "";
				String s4;

				// With the same level, the wording comes from the sign of the change in each range
				// component: the first picks female or male, the second older or younger.
				if (levels[0] != levels[1]) {
					s4 = getLabel("\u96d1\u8a8c\u306e\u5bfe\u8c61\u8aad\u8005\u304c\u5909\u5316\u3057\u307e\u3057\u305f");
				} else {
					int l14 = rows[1][0] - rows[0][0];
					int l9 = rows[1][1] - rows[0][1];

					if (l14 == 0) {
						if (l9 > 0) {
							s3 = s3 + getLabel("\u4e2d\u5e74");
						} else if (l9 < 0) {
							s3 = s3 + getLabel("\u82e5\u8005");
						}
					} else if (l14 > 0) {
						if (l9 > 0) {
							s3 = s3 + getLabel("\u4e2d\u5e74\u5973\u6027");
						} else if (l9 < 0) {
							s3 = s3 + getLabel("\u82e5\u3044\u5973\u6027");
						} else if (l9 == 0) {
							s3 = s3 + getLabel("\u5973\u6027");
						}
					} else if (l14 < 0) {
						if (l9 > 0) {
							s3 = s3 + getLabel("\u4e2d\u5e74\u7537\u6027");
						} else if (l9 < 0) {
							s3 = s3 + getLabel("\u82e5\u3044\u7537\u6027");
						} else if (l9 == 0) {
							s3 = s3 + getLabel("\u7537\u6027");
						}
					}
					s4 = formatLabelPadded("\u3084\u3084<co=60,100,200><0></co>\u5411\u3051\u306b\u306a\u308a\u307e\u3057\u305f", s3);
				}
				g.drawRichString(s4, 120F, k8, 2);
			}

			if (showHelp) {
				gameData.ui.draw(g, ai1[7] - 5, ai1[2] - 3, 40);
				gameData.ui.animations[40].update();
			}

			// Regions are cleared after drawing, so this screen leaves no tappable areas.
			InputHandler.resetRegions();
		} else if (screenId == 78 || screenId == 85) {
			int[] ai3 = drawWindow(g, 218, 156, formatLabelPadded("<0>\u3055\u3093", currentEntry.name), 8, 26, 21, 4);
			int l2 = headerRowY(ai3[6]);
			String s5 = "";

			if (screenId == 78) {
				s5 = formatLabelPadded("<0>\u30a2\u30c3\u30d7\u306b\u6311\u6226", Magazine.categoryNames[selectedIndex]);
			}

			if (screenId == 85) {
				s5 = formatLabelPadded("<0>\u4f7f\u7528\u4e2d", item.name);
			}

			int j12 = g.getFont().stringWidth(s5);

			g.setColorRgb(60, 100, 200);

			g.drawString(s5, 120F, l2, 2);

			// A selectedIndex of -1 means no category, so no category icon is drawn.
			if (selectedIndex != -1) {
				float f1 = 120 - j12 / 2 - 5;

				gameData.ui.drawAligned(g, f1, l2 - 3, 13, Magazine.categoryValues[selectedIndex], 4);
			}

			l2 = ai3[6] + 15;

			if (mode2 == 2 || mode2 == 3) {
				gameData.prepareCharacter(currentEntry.iconId);

				Item definition1 = ((Building) gameData.slotTable.lists[8].firstElement()).type;
				Item definition3 = ((Building) gameData.slotTable.lists[7].firstElement()).type;

				for (int k7 = 0; k7 < gameData.slotTable.lists[7].size(); k7++) {
					Building building4 = (Building) gameData.slotTable.lists[7].elementAt(k7);

					if (building4.getRotation() != 2) {
						continue;
					}

					definition3 = building4.type;
					break;
				}

				for (int l7 = 0; l7 < gameData.slotTable.lists[8].size(); l7++) {
					Building building5 = (Building) gameData.slotTable.lists[8].elementAt(l7);

					if (building5.getRotation() != 2) {
						continue;
					}

					definition1 = building5.type;
					break;
				}

				int l5 = ai3[9] + 10;
				int k6 = ai3[8] - 30 + 10 - 62;
				// Category 3 uses pose 1 and every other category uses pose 6. The next pose index
				// is the alternate frame.
				int j7 = selectedIndex != 3 ? 6 : 1;
				// blinks between the two poses while the challenge runs
				int m7 = mode2 == 2 && ageGroup < 60 && ageGroup % 4 < 2 ? j7 + 1 : j7;

				int i8 = l5 + 36 + 5;
				int j9 = (k6 + 62) - 2 - 5;
				int l9 = i8 - 8;
				int k10 = j9 - 4;

				if (mode2 == 2) {
					if (ageGroup < 60) {
						gameData.sprites.draw(g, i8, j9, 25, (ageGroup / 2) % gameData.sprites.animations[25].getFrameCount());
					}
				}
				gameData.gauges[0].draw(g, l9, k10, definition1.panelIndex, 2);
				gameData.drawCharacter(g, i8, j9 - definition1.getBlockCount(), 13, 6, currentEntry.iconId);
				int l6 = j9 - 35;

				if (mode2 == 2) {
					if (ageGroup < 40) {
						gameData.drawEffect(g, i8, l6, 4, ageGroup);
					}

					if (screenId == 78 && resultBuffer[0] == 1 && ageGroup >= 90) {
						gameData.drawEffect(g, i8, l6, 0, ageGroup);
					}
				} else if (resultBuffer[0] == 0) {
					gameData.drawEffect(g, i8, j9 - 35, 5, ageGroup);
				} else {
					gameData.drawEffect(g, i8, j9 - 35, 6, ageGroup);
				}

				l9 += 0;
				k10 += 16;
				gameData.gauges[0].draw(g, l9, k10, definition3.panelIndex, 2);

				int ai7[] = definition3.getOffset(2);

				if (resultBuffer[0] != 0) {
					if (selectedIndex == 3) {
						gameData.sprites.draw(g, ai7[0] + l9, ai7[1] + k10 - definition3.getBlockCount(), 8, 2);
					} else {
						gameData.sprites.draw(g, ai7[0] + l9, ai7[1] + k10 - definition3.getBlockCount(), 4, 2, 1);
					}
				}

				if (resultBuffer[0] == -1) {
					gameData.drawCharacter(g, i8, j9 - definition1.getBlockCount(), 12, m7, currentEntry.iconId);
				} else if (resultBuffer[0] == 0) {
					if (mode2 == 2) {
						gameData.drawCharacterWithFlags(g, i8, j9 - definition1.getBlockCount(), 12, 4, currentEntry.iconId, 640);
					} else {
						gameData.drawCharacterWithFlags(g, i8, j9 - definition1.getBlockCount(), 12, 0, currentEntry.iconId, 544);
					}
				} else if (resultBuffer[0] == 1) {
					if (mode2 == 2) {
						int k13;

						if (resultBuffer[1] % 20 < 10) {
							k13 = j7;
						} else {
							k13 = 5;
						}

						if (screenId == 85) {
							k13 = j7;
						}
						gameData.drawCharacterWithFlags(g, i8, j9 - definition1.getBlockCount(), 12, k13, currentEntry.iconId, 576);
					} else {
						gameData.drawCharacterWithFlags(g, i8, j9 - definition1.getBlockCount(), 12, j7, currentEntry.iconId, 320);
					}
				}

				if (resultBuffer[0] != 0) {
					if (selectedIndex != 3) {
						gameData.sprites.draw(g, ai7[0] + l9, ai7[1] + k10 - definition3.getBlockCount(), 4, 2, 3);
					}
				}

				if (mode2 == 2 && resultBuffer[0] == 0) {
					// The failure effect starts 80 ticks into the sequence and is drawn only while
					// its frame index is still within range.
					int l13 = ageGroup - 80;

					if (l13 < gameData.effects.animations[14].getFrameCount()) {
						gameData.effects.draw(g, (ai7[0] + l9) + 10, (ai7[1] + k10) - definition3.getBlockCount() - 20, 14, l13);
					}
				}

				InputHandler.setHoldRange(5, 20);
				if (mode2 == 2) {
					gameData.drawBanner(g, ai3[7] - 100, ai3[6] + 30, 80, ageGroup, 60, 0);

					int m6 = (ai3[7] - 100) + 40;
					int n6 = (ai3[6] + 30) + 18;

					if (screenId == 78) {
						if (resultBuffer[0] == 0) {
							g.setColorRgb(255, 0, 0);
							g.drawString(getLabel("\u5931\u6557\u2026"), m6, n6, 2);
						} else if (resultBuffer[0] == 1) {
							g.setColorRgb(0, 0, 255);
							g.drawString(getLabel("\u6210\u529f!!"), m6, n6, 2);
						}
					} else if (resultBuffer[0] == 0) {
						g.setColorRgb(255, 0, 0);
						g.drawString(getLabel("\u5931\u6557\u2026"), m6, n6, 2);
					} else if (resultBuffer[0] == 1) {
						g.setColorRgb(0, 0, 255);
						g.drawString(getLabel("\u5b8c\u4e86!!"), m6, n6, 2);
					}
				} else if (mode2 == 3) {
					int j1 = selectedIndex;

					// A failed result shows category 3's icon and number style instead of the
					// selected category's.
					if (resultBuffer[0] == 0) {
						j1 = 3;
					}
					int m6 = (ai3[7] - 100) + 40;
					int n6 = ai3[8] - 50;
					gameData.ui.drawAligned(g, m6, MathUtils.edgeOffset(0, 2, 5, itemIds[1]) + n6, 13, Magazine.categoryValues[j1], 2);
					gameData.drawNumber(g, j1 == 3 ? 66 : 64, itemIds[0], m6, n6 + 23, 2);
					g.setClip(0.0F, ai3[6] + 1, 240F, 240F);

					for (int l1 = 0; l1 < bonuses.size(); l1++) {
						int ai8[] = (int[]) bonuses.elementAt(l1);

						gameData.ui.drawAligned(g, m6, ai8[0] + n6, 13, Magazine.categoryValues[j1], 2);
					}
					g.clearClip();
				}

				l2 = footerRowY(ai3[8]);
				if (mode2 == 2) {
					if (screenId == 78 && resultBuffer[0] == -1) {
						g.setColorRgb(60, 100, 200);
						g.drawString(getLabel("\u6311\u6226\u4e2d\u2026"), 120F, l2, 2);
					}
				} else if (mode2 == 3) {
					if (showHelp) {
						if (resultBuffer[0] == 0) {
							g.setColorRgb(255, 0, 0);
							g.drawString(formatLabel("\u8aa4\u690d\u304c <0>\u5897\u3048\u307e\u3057\u305f\u2026", resultBuffer[3]), 120F, l2, 2);
						} else {
							g.setColorRgb(0, 0, 255);
							g.drawString(formatLabelPadded("<0>\u304c <1>\uff71\uff6f\uff8c\uff9f\u3057\u307e\u3057\u305f!!", Magazine.categoryNames[selectedIndex] + "\t" + resultBuffer[3]), 120F, l2, 2);
						}
						InputHandler.resetRegions();
					}
				}
			} else {
				int k11 = ai3[7] - 100;

				g.setColorRgb(60, 100, 200);
				g.drawString(getAcResource("11,-5,"), getLabel("\u8cbb\u7528"), ai3[9] + 10, l2);
				g.setColorRgb(30, 30, 30);

				// The cost is drawn in red when it cannot be afforded. The check is only visual
				// and does not block selection.
				if (!gameData.canAfford(actionCode)) {
					g.setColorRgb(255, 0, 0);
				}
				g.drawString(getAcResource("11,-5,"), formatMoney(actionCode), k11 - 10, l2, 4);

				int i5 = (ai3[9] + 5 + (k11 - (ai3[9] + 10)) / 2) - 10;
				int i6 = ai3[8] - 20;

				gameData.drawCharacter(g, i5 + 10, i6, 4, gameData.getFrameIndex(4, animTick), currentEntry.iconId);

				if (mode2 == 0) {
					for (int i2 = 0; i2 < Student.STAT_TYPES.length; i2++) {
						int k8 = Student.STAT_TYPES[i2];
						int i3 = Student.iconFor(k8);

						if (i3 != -1) {
							gameData.ui.draw(g, k11 + 5, l2 - 2, 13, i3);
						}
						g.setColorRgb(60, 100, 200);
						g.drawString(getAcResource("10,,+1"), Student.statNames[k8], (k11 + 5) + 20, l2);
						gameData.drawNumber(g, 34, currentEntry.calcValue(k8), ai3[7] - 10, l2 + 1, 0, 4);
						l2 += 18;
					}
				} else if (mode2 == 1) {
					k11 += 10;
					g.setColorRgb(60, 100, 200);
					g.drawString(getAcResource("10,-22,+1"), formatLabelPadded("\u4f7f\u3046<0>", "\u77e5\u8b58\uff83\uff9e\uff70\uff80"), k11 + 5, l2);
					l2 += 28;
					InputHandler.addSpriteRegion(g, 23, (ai3[7] - 95) - animTick / 10 % 2, l2 + 4, gameData.ui.animations[0], 3, 16, RegionStyle.defaults().withPadding(30, 30, 25, 25));
					InputHandler.addSpriteRegion(g, 23, (ai3[7] - 10) + (animTick / 10) % 2, l2 + 4, gameData.ui.animations[0], 1, 18, RegionStyle.defaults().withPadding(30, 30, 25, 25));
					g.setColorRgb(247, 221, 177);
					g.fillRect(k11 + 10, l2 - 6, 60F, 23F);
					gameData.ui.draw(g, k11 + 13, l2 - 4, 79, 0);
					drawPanelAt(g, ai3[7] - 25, l2, funds);
					l2 += 26;

					int ai4[] = computeGauge(funds);

					g.setColorRgb(60, 100, 200);
					g.drawString(getAcResource("11,-18,+1"), getLabel("\u6210\u529f\u7387"), k11, l2);
					g.setColorRgb(30, 30, 30);

					if (ai4[2] == -1) {
						g.setColorRgb(255, 0, 0);
					} else if (ai4[2] == 1) {
						g.setColorRgb(0, 0, 255);
					}
					g.drawString(getAcResource("11,+3,"), ai4[0] + "%", ai3[7] - 10, l2, 4);
				}
				l2 = footerRowY(ai3[8]);

				if (mode2 == 0) {
					g.setColorRgb(0, 0, 0);

					int ai9[] = layoutText(g, getLabel("\u306f\u3044"), 80, l2, 2, cursor2 == 0, 5, cursor2 == 0);

					// The region ids 131072 (0x20000) and 131073 tell the yes and no buttons
					// apart, since the low bits carry the choice.
					InputHandler.addRegion(g, 10, ai9[0], ai9[1], ai9[2], ai9[3], 131072, RegionStyle.defaults().withPadding(20, 20, 20, 20));
					g.setColorRgb(0, 0, 0);

					int ai10[] = layoutText(g, getLabel("\u3044\u3044\u3048"), 160, l2, 2, cursor2 == 1, 5, cursor2 == 1);

					InputHandler.addRegion(g, 10, ai10[0], ai10[1], ai10[2], ai10[3], 131073, RegionStyle.defaults().withPadding(20, 20, 20, 20));
				} else if (mode2 == 1) {
					g.setColorRgb(30, 30, 30);

					int ai11[] = layoutText(g, getLabel("\u6311\u6226\u30b9\u30bf\u30fc\u30c8"), 120, l2, 2, true, 5, true);

					InputHandler.addRegion(g, ai11[0], ai11[1], ai11[2], ai11[3]);
				}

			}

			if (showHelp) {
				gameData.ui.draw(g, ai3[7] - 5, ai3[2] - 3, 40);
				gameData.ui.animations[40].update();
			}
		} else if (screenId == 80 || screenId == 81) {
			// Screens 80 and 81 show item details for itemIds[selectedRow]; 80 is the purchase
			// view and 81 the use view.
			int[] arg = drawWindowList(g, 198, 132, getLabel("\u30a2\u30a4\u30c6\u30e0\u4e00\u89a7"), 8, 24, 21, 4, selectedRow, itemIds.length);
			Research skill = gameData.researches[itemIds[selectedRow]];

			int j = headerRowY(arg[6]);
			g.setColorRgb(30, 30, 30);
			g.drawString(skill.name, 120F, j, 2);

			i = arg[9] + 5 + 2;
			int l = arg[6] + 5 + 2;
			gameData.ui.draw(g, i, l, 86, skill.minLevel);

			if (skill.unlocked) {
				gameData.ui.draw(g, i - 6, l - 2, 19);
				// Changing screens also records that the shown research was seen, by index in
				// changedFlags.
				changedFlags[skill.index] = true;
			}
			int i3 = i + 46 + 10;
			TextLayout.drawWrapped(getAcResource("11,,"), g, skill.text, i3,
					l + 8, arg[7] - 8 - i3, 28F, Graphics.rgb(60, 100, 200), 4, 34);
			l = arg[8] - 17;
			if (screenId == 80) {
				g.setColorRgb(60, 100, 200);
				g.drawString(getAcResource("11,-2,"), getLabel("\u6240\u6709"), i - 1, l);
				g.setColorRgb(30, 30, 30);
				g.drawString(getAcResource("11,+5,"), skill.getRemaining() == 0 ? getLabel("\u306a\u3057") : formatLabel("<0>\u500b", skill.getRemaining()), i + 46 + 2, l, 4);
				g.setColorRgb(30, 30, 30);
				g.drawString(getAcResource("11,,"), getLabel("\u4ee3\u91d1"), i3 + 10, l);
				int k = skill.getCostWithBonus();

				g.setColorRgb(30, 30, 30);
				if (!gameData.canAfford(k)) {
					g.setColorRgb(255, 0, 0);
				}
				g.drawString(getAcResource("11,,"), formatWithUnit(k, "\u4e07\u5186"), arg[7] - 8 - 10, l, 4);
				l = footerRowY(arg[8]);
				g.setColorRgb(0, 0, 0);

				int ai12[] = layoutText(g, getLabel("\u8cfc\u5165"), 120, l, 2, true, 10, true);

				InputHandler.addRegion(g, ai12[0], ai12[1], ai12[2], ai12[3]);
			} else {
				g.setColorRgb(60, 100, 200);
				g.drawString(getAcResource("11,-2,"), getLabel("\u6240\u6709"), i - 1, l);
				g.setColorRgb(30, 30, 30);
				g.drawString(getAcResource("11,-1,"), skill.isHidden() ? getLabel("\u6e08\u307f") : formatLabel("<0>\u500b", skill.getRemaining()), i + 46 + 2, l, 4);
				if (skill.category == 9) {
					g.setColorRgb(255, 63, 171);
					g.drawString(getAcResource("11,,"), getLabel("\u305a\u3063\u3068\u4f7f\u3048\u307e\u3059"), ((arg[7] - 8) - i3) / 2 + i3, l, 2);
				} else if (skill.mode <= 0) {
					g.setColorRgb(255, 63, 171);
					g.drawString(getAcResource("11,,"), getLabel("\u4f7f\u3046\u3068\u6570\u304c\u6e1b\u308a\u307e\u3059"), ((arg[7] - 8) - i3) / 2 + i3, l, 2);
				} else {
					gameData.ui.draw(g, i3 - (!isPortrait() ? 3 : 0), l - 4, 79);
					g.setColorRgb(30, 30, 30);
					g.drawString(getAcResource("10,-7,+1"), getLabel("\u4f7f\u3046\u77e5\u8b58"), i3 + 25, l);
					// Values above thresholds.values[15] switch to number style 39; values at or
					// below it use style 32.
					gameData.drawNumber(g, skill.mode <= gameData.thresholds.values[15] ? 32 : 39, skill.mode, arg[7] - 8, l, 0, 4);
				}
				l = footerRowY(arg[8]);
				// Category 11 can only be used while Town has a selected plot; otherwise only a
				// hint is drawn.
				if (skill.category == 11) {
					Plot plot = Town.getSelectedItem();
					if (plot != null) {
						g.setColorRgb(0, 0, 0);
						int ai13[] = layoutText(g, formatLabelPadded("<0>\u6c11\u3092\u62db\u5f85", plot.name), 120, l, 2, true, 10, true);
						InputHandler.addRegion(g, ai13[0], ai13[1], ai13[2], ai13[3]);
					} else {
						g.setColorRgb(60, 100, 200);
						g.drawString(getLabel("\u96a3\u753a\u3068\u4ea4\u6d41\u4e2d\u306b\u4f7f\u7528\u53ef\u80fd"), 120F, l, 2);
					}
				} else {
					g.setColorRgb(60, 100, 200);
					int ai14[] = layoutText(g, getLabel("\u4f7f\u3046"), 120, l, 2, true, 10, true);
					InputHandler.addRegion(g, ai14[0], ai14[1], ai14[2], ai14[3]);
				}
			}
		} else if (screenId == 82) {
			// Screen 82: a research list with up to five visible rows starting at scrollOffset.
			// Each row's region id is 0x20000 plus the list index.
			int[] ai15 = drawWindow(g, 218, 186, getLabel("\u7814\u7a76\u5ba4"), 8, 24, 21, 4);
			int i15 = ai15[9] + 10;
			drawScrollBar(g, ai15, itemIds.length, 5, 131072);
			int i16 = headerRowY(ai15[6]);
			g.setColorRgb(60, 100, 200);
			g.drawString(getLabel("\u5168"), ai15[9] + 10, i16);
			g.drawString(formatLabel("<0>\u7a2e", itemIds.length), ai15[9] + 10 + 42, i16, 4);
			g.setColorRgb(60, 100, 200);
			g.drawString(getLabel("\u8cbb\u7528"), ai15[7] - 10, i16, 4);

			int i17 = ai15[6] + 9;
			int i18 = scrollOffset;

			// at most five rows are visible from the scroll position
			while (i18 < scrollOffset + 5 && i18 < itemIds.length) {
				Research research = gameData.researches[itemIds[i18]];

				if (cursor2 == i18) {
					g.setColor(Game.PAINT_HIGHLIGHT);
					g.drawRect(i15 + 20 - 1, i17 - 1, ai15[7] - 10 - (i15 + 20) + 1, 14F);
				}
				gameData.drawResearchIcon(g, i15, i17 - 2, research);
				g.setColorRgb(30, 30, 30);
				g.drawString(getAcResource("10,,+1"), research.name, i15 + 20, i17);

				if (research.state == 2) {
					// Progress percent uses integer division: progress 3 of duration 8 shows 37%.
					// A duration of 0 would throw.
					int i19 = research.progress * 100 / research.duration;

					g.setColorRgb(30, 30, 30);
					g.drawString(getAcResource("10,,+1"), i19 + "%", ai15[7] - 10, i17, 4);

					int i20 = i15 - 1;
					int i21 = ai15[7] - 10 - i20 + 2;

					Game.drawProgressBar(g, i20, i17 + 13, i21, research);
				} else if (research.getCostType() == 0) {
					int cost = research.getCost();

					g.setColorRgb(30, 30, 30);
					if (!gameData.canAfford(cost)) {
						g.setColorRgb(255, 0, 0);
					}
					g.drawString(getAcResource("10,,+1"), formatMoney(cost), ai15[7] - 10, i17, 4);
				} else {
					int cost = research.getCost();

					gameData.ui.drawAligned(g, ai15[7] - 50, i17 - 4, 79, 0, 4);

					int i22 = 32;

					if (cost > gameData.thresholds.values[15]) {
						i22 = 39;
					}
					gameData.drawNumber(g, i22, cost, ai15[7] - 10, i17, 0, 4);
				}

				if (research.unlocked) {
					gameData.ui.draw(g, i15 - 6, i17 - 2, 19);
					// This runs on every repaint while an unlocked research is visible, so
					// levels[index] grows once per frame.
					levels[research.index]++;
				}

				if (cursor2 == i18) {
					gameData.ui.animations[4].draw(g, i15 - 10, i17 + 6, gameData.ui.image);
				}
				InputHandler.addRegion(g, 11, i15 + 20 - 2, i17 - 2, ai15[7] - 10 - (i15 + 20 - 1) + 3, 16, 0x20000 | i18);
				i18++;
				i17 += 19;
			}

			int i23 = ai15[8] - 16 - 7;

			g.setColor(Graphics.rgb(153, 153, 153));
			g.drawLine(ai15[9] + 2, i23, ai15[7] - 3, i23);

			int i24 = i23 + 5;
			Research selected;

			// cursor2 can be past the end of an empty list, and then no detail is drawn.
			if (cursor2 < itemIds.length) {
				selected = gameData.researches[itemIds[cursor2]];
			} else {
				selected = null;
			}

			if (selected != null) {
				if (selected.kind == 1) {
					CityFacility facility = selected.getFacility();

					g.setColorRgb(60, 100, 200);

					// The row has one slot per resource rate plus a final slot for tax. A value of
					// -1 from either getter means no change, so no arrow is drawn.
					for (int i25 = 0; i25 < facility.rates.length + 1; i25++) {
						int[] ai16 = gameData.layoutSlot(ai15[9] + 5, ai15[7] - 5, 3, i25, facility.rates.length + 1);

						if (i25 < facility.rates.length) {
							gameData.ui.draw(g, ai16[0], i24 - 2, 54, gameData.resourceTypes[i25].icon);

							if (facility.getRateChange(i25) != -1) {
								gameData.ui.drawAligned(g, ai16[1], i24 + 1, 72, facility.getRateChange(i25), 4);
							}
						} else {
							g.setColorRgb(60, 100, 200);
							g.drawString(getAcResource("11,-2,"), getLabel("\u7a0e"), ai16[0], i24);

							if (facility.getTaxChange() != -1) {
								gameData.ui.drawAligned(g, ai16[1], i24 + 1, 72, facility.getTaxChange(), 4);
							}
						}
					}
				} else {
					TextLayout.drawWrapped(getAcResource("11,,"), g, selected.text, ai15[9] + 5, i24,
							ai15[7] - 5 - (ai15[9] + 5), 12F, Graphics.rgb(30, 30, 30), 4, 2);
				}
			}

			int i26 = footerRowY(ai15[8]);
			int[] ai17 = gameData.getResearchCounts();
			// Remaining concurrent research slots: the maximum minus ai17[1], which is taken as
			// the count in use. Zero shows the limit message.
			int i27 = Game.getMaxResearchSlots() - ai17[1];

			g.setColor(Graphics.rgb(60, 100, 200));

			if (i27 == 0) {
				g.drawString(getAcResource("11,,"),
						getLabel("\u3053\u308c\u4ee5\u4e0a\u306f\u540c\u6642\u306b\u7814\u7a76\u51fa\u6765\u307e\u305b\u3093"),
						120F, i26, 2);
			} else {
				g.drawRichString(getAcResource("11,,"),
						formatLabel("\u3042\u3068 <co=30,30,30><0>\u4ef6</co>\u540c\u6642\u306b\u7814\u7a76\u51fa\u6765\u307e\u3059",
						i27), 120F, i26, 2);
			}
		} else {
			paintScreen(g);
		}
	}

}
