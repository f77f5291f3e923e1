package app.screen;

import core.ArrayUtil;
import app.Game;
import app.region.PieceCache;
import app.game.CityQuest;
import app.game.CityZone;
import app.game.Event;
import app.game.Expedition;
import app.game.Item;
import app.game.Plot;
import app.game.Quest;
import app.game.Rank;
import app.game.Research;
import app.game.Student;
import map.Building;
import map.BuildingRecord;
import map.CommandBatch;
import map.DialogManager;
import map.Magazine;
import map.Soldier;
import map.TileMap;
import app.viewer.InputHandler;

import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.anim.Tween;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextBlock;

// Menu screen: reporter info, planning meeting and reporting/writing panels.
public final class MenuScreen extends BaseScene
{
	public final static String	headerText			= ralrarex.android.util.TextUtil.resolve("はい\tいいえ");

	private static int[]				blinkSteps				= { 0, 1, 2, 3, 3, 2, 1, 0 };
	private static int[]				scratch					= new int[3];

	public Student						currentEntry;
	public Rank							agency;
	public Plot							inspector;
	public Event						spriteSheet;
	public int							selected;
	public int[]						itemIds;
	public int[]						levels;
	public int							index2;
	public Vector						bonuses;
	private String[]					labels;
	public String[]						labels2;
	public int							selectedIndex;
	public int[]						modes;
	private boolean[][]					dirtyCells;
	public Vector						overlays;
	public BuildingRecord				itemPalette;
	public int							mode;
	private int							animTick;
	public int[][]						rows;
	public int[]						levels2;
	public int[][][]					adSlots;
	public int[][]						gridFlags;
	public DialogManager				dialogManager;
	public CityZone						gameView;
	public int							count			= 0;
	public int[]						bonusValues;
	private int							scrollOffset;
	public Quest						owner;
	public int							actionCode;
	public String						title3;
	public int							selectedRow;
	public Soldier						owner2;
	public CityQuest					exchangeMenu;
	public Research						item;
	public Magazine						calendar;
	public int							cursorIndex;
	public long							lastTapTime;
	public int							columnIndex;
	public int							focus					= -1;
	public int							lastColumn				= -1;
	public boolean						showHelp;
	public boolean						alive;
	public int							screenId;
	private int							anchor;

	// Result: [0] clamped value, [1] display value, [2] -1/0/1 at the low/high limit
	private int[] computeGauge(int tick)
	{
		// Reuses one static three-slot array, so the result is overwritten by the next call and
		// must be read before calling again. It is not safe to share across threads.
		int[] out = scratch;
		Student student = currentEntry;
		int selIdx = selectedIndex;
		// A non-positive success chance is treated as 1, so the lowest band always yields at least
		// 1 before the tick bonus is added.
		int level = computeSuccessChance();
		if (level <= 0)
		{
			level = 1;
		}

		// Ticks 0 through 5 add nothing; after that each tick adds 1 to the gauge, so tick 12 adds
		// 7.
		int baseVal = Game.max(tick - 5, 0);
		int gauge;
		// Piecewise mapping from level to gauge. The bands start at 0, 10, 20, 35 and 45 and grow
		// more slowly at higher levels. For example, level 45 is in the 30..59 band: (45-30)*15/30
		// + 20 = 27, plus the tick bonus.
		if (level < 15)
		{
			gauge = level + baseVal;
		}
		else if (level < 30)
		{
			level -= 15;
			gauge = level * 10 / 15 + 10 + baseVal;
		}
		else if (level < 60)
		{
			level -= 30;
			gauge = level * 15 / 30 + 20 + baseVal;
		}
		else if (level < 100)
		{
			level -= 60;
			gauge = level * 10 / 40 + 35 + baseVal;
		}
		else if (level < 150)
		{
			level -= 100;
			// From level 100 up, the tick bonus counts double, and at 150 and above it counts five
			// times with a fixed base of 50.
			gauge = level * 10 / 50 + 45 + baseVal * 2;
		}
		else
		{
			gauge = baseVal * 5 + 50;
		}

		// During the first five ticks the gauge is scaled from about 50% up to 100%, so it ramps
		// in rather than appearing at full value.
		if (tick < 5)
		{
			gauge = gauge * Tween.interpolate(50, 100, 5, tick, 0) / 100;
		}

		// Slot 0 and the limit flag use the value clamped to 20..80. Slot 1 starts equal to it and
		// is remapped below for low values.
		int clamped = Game.clamp(gauge, 20, 80);
		out[1] = clamped;
		out[0] = clamped;

		if (out[0] <= 20)
		{
			out[2] = -1;
		}
		else if (out[0] >= 80)
		{
			out[2] = 1;
		}
		else
		{
			out[2] = 0;
		}

		// Clamped values from 20 to 39 are spread over the display range 5..40 by interpolation
		// over 20 steps. A value of 20 maps to 5, the bottom of that range.
		if (clamped < 40)
		{
			clamped -= 20;
			out[1] = Tween.interpolate(5, 40, 20, clamped, 0);
		}
		return out;
	}

	public static MenuScreen create(String message)
	{
		// Convenience overload. It always uses type 1 and an empty second text.
		return create(1, message, "");
	}

	/**
	 * Draws the screens handled here, chosen by screenId. Any id not listed falls through to
	 * drawScreen3.
	 */
	private void drawScreen2(Graphics g)
	{
		Font font = g.getFont();
		switch (screenId) {
		case 20:
		case 21:
		case 22:
		case 30:
		case 31:
		case 24:
		case 27:
		case 83:
		{
			int x0 = 218;
			int y0 = 186;
			String title = getLabel("記者の情報");
			if (screenId == 21)
			{
				x0 = 218;
				y0 = 186;
				title = getLabel("記者を雇う");
			}
			else if (screenId == 22)
			{
				x0 = 218;
				y0 = 186;
				title = getLabel("記者の解雇");
			}
			else if (screenId == 30)
			{
				title = getLabel("取材を頼む人");
				x0 = 198;
				y0 = 168;
			}
			else if (screenId == 31)
			{
				title = getLabel("執筆を頼む人");
				x0 = 198;
				y0 = 168;
			}
			else if (screenId == 24)
			{
				y0 = 186;
				title = getLabel("記者選択");
				x0 = 198;
			}
			else if (screenId == 27)
			{
				y0 = 186;
				title = getLabel("記者選択");
				x0 = 198;
			}
			else if (screenId == 83)
			{
				y0 = 186;
				title = getLabel("誰が使いますか");
				x0 = 198;
			}
			int[] box = drawPanelWithIndex(g, x0, y0 - 21, title, 8, 24, 21, 4, selectedRow, itemIds.length);
			if (modes != null)
			{
				drawHeader(g, box, modes.length, 1, 262144);
			}
			int modeVal;
			// With no page modes there is only the main page (mode 0). Otherwise the current page
			// comes from modes at scrollOffset.
			if (modes == null)
			{
				modeVal = 0;
			}
			else
			{
				modeVal = modes[scrollOffset];
			}
			int rowY = offsetBack(box[6]);
			Student student;
			// Without an id list the panel shows currentEntry. With one, selectedRow indexes
			// itemIds, and that id indexes GameCore.students.
			if (itemIds == null)
			{
				student = currentEntry;
			}
			else
			{
				student = GameCore.students[itemIds[selectedRow]];
			}

			if (modeVal == 0)
			{
				int rightX = box[7] - 90;
				g.setColor(30, 30, 30);
				g.drawString(getAcResource("11,,"), student.name, 83.0F, rowY, 2);
				if (screenId != 30 && screenId != 31)
				{
					g.setColor(60, 100, 200);
					g.drawString(getAcResource("11,,"), getLabel("年俸"), box[7] - 50, rowY, 4);
					g.setColor(30, 30, 30);
					g.drawString(getAcResource("11,,"), formatTenThousandDefault((long) student.amount), box[7], rowY, 4);
				}
				else if (screenId == 30 && student.recordId == GameCore.ranks.values[70] || screenId == 31 && student.recordId == GameCore.ranks.values[71])
				{
					g.setColor(60, 100, 200);
					g.drawString(getAcResource("11,,"), getLabel("前回"), box[7] - 5, rowY, 4);
				}

				int rowTop = box[6] + 10;
				// Portrait column centre: the midpoint between the left content edge plus 10 and
				// rightX, shifted 10 to the left.
				int rowMid = box[9] + 10 + (rightX - (box[9] + 10)) / 2 - 10;
				int rowBottom = rowTop + 60 - 7;
				int barX = rowMid + 10;
				int spriteKind = 4;
				int spriteVal = GameCore.animFrame(4, animTick);
				// Maxed students use sprite kind 14 and alternate between frames 1 and 2 every 10
				// ticks instead of the standard animation.
				if (student.isMaxed())
				{
					spriteKind = 14;
					spriteVal = animTick / 10 % 2 + 1;
				}
				GameCore.drawPortrait(g, barX, rowBottom, spriteKind, spriteVal, student.recordId);

				int textY = rowTop + 4;
				Expedition exped = student.getSelected();
				g.setColor(60, 100, 200);
				g.drawString(getAcResource("10,-5,+1"), exped.name, box[9] + 10, textY);
				GameCore.icons.drawCell(g, rightX - 5 - 12 + (!isPortrait() ? 6 : 0), textY + 4, 14, 4, 4);
				GameCore.drawSmallNumber(g, rightX - 5 + (!isPortrait() ? 6 : 0), textY, student.getSelectedCount(), 4);

				int statY = rowTop + 36 + 18 + 7;
				GameCore.icons.drawIcon(g, box[9] + 7, statY, 88);
				GameCore.drawGauge(g, box[9] + 7 + 28, statY, student.total, student.calcValue(0));
				for (int statIdx = 0; statIdx < Student.levels.length; statIdx++)
				{
					int statKind = Student.levels[statIdx];
					// Highlights the stat row relevant to the task: stat 2 on the interview
					// screen, stat 1 on the writing screen.
					if (screenId == 30 && statKind == 2 || screenId == 31 && statKind == 1)
					{
						int hiX = rightX + 5;
						g.setColor(0, 255, 128);
						int hiW = box[7] - 10 - hiX + 8;
						g.drawRect(hiX - 4, rowTop - 3, hiW + (!isPortrait() ? 6 : 0), 18.0f);
					}

					int iconId = Student.iconFor(statKind);
					if (iconId != -1)
					{
						GameCore.icons.drawIconFrame(g, rightX + 5, rowTop - 2, 13, iconId);
					}
					g.setColor(60, 100, 200);
					g.drawString(getAcResource("10,-3,+1"), Student.statNames[statKind], rightX + 5 + 20, rowTop);
					GameCore.drawNumber(g, 34, (long) student.calcValue(statKind), box[7] - 10 + (!isPortrait() ? 7 : 0), rowTop + 1, 0, 4);
					rowTop += 18;
				}

				int hintX = box[8] - 20;
				g.setColor(60, 100, 200);
				if (screenId == 21 || screenId == 22)
				{
					g.drawMultiline(screenId == 21 ? student.tag : student.comment, 120.0f, hintX, 2);
				}
				else if (screenId == 27)
				{
					if (student.getNextValue() == -1)
					{
						g.drawString(getLabel("最大レベルに達しています"), 120.0f, hintX, 2);
					}
					else
					{
						int nextVal = student.getNextValue();
						g.drawString(getAcResource("11,-13,"), getLabel("Lvｱｯﾌﾟに"), box[9] + 20, hintX);
						g.drawString(getAcResource("11,+10,"), getLabel("使用"), box[7] - 20, hintX, 4);
						GameCore.icons.drawCell(g, box[7] - 85 - (!isPortrait() ? 5 : 0), hintX - 4, 79, 0, 4);
						// The number style switches to 39 once the next-level cost is above the
						// threshold stored in rank value 15.
						int nextIcon = nextVal > GameCore.ranks.values[15] ? 39 : 32;
						GameCore.drawNumber(g, nextIcon, (long) nextVal, box[7] - 55 - (!isPortrait() ? 5 : 0), hintX, 0, 4);
					}
				}
				else if (screenId == 24)
				{
					g.drawMultiline(getLabel("教育する人を選びます"), 120.0f, hintX, 2);
				}
				else if (screenId == 83)
				{
					if (item.category == 6)
					{
						g.drawString(getLabel("転職する人を選びます"), 120.0f, hintX, 2);
					}
					else if (item.category == 10)
					{
						g.drawString(formatLabelPadded("<0>を使う人を選択", item.name), 120.0f, hintX, 2);
					}
					else if (item.hasFlag(8))
					{
						g.drawString(getLabel("ﾃｸﾆｯｸを使う人を選択"), 120.0f, hintX, 2);
					}
				}
				else if (screenId == 20 && mode == 1)
				{
					g.drawString(getLabel("自社の記者の情報です"), 120.0f, hintX, 2);
				}

				int rankY = offsetForward(box[8]);
				if (screenId == 21)
				{
					g.setColor(60, 100, 200);
					g.drawString(getAcResource(",-10,"), getLabel("契約金"), box[9] + 10, rankY);
					g.setColor(30, 30, 30);
					// The contract fee and the hire button turn red when the fee cannot be
					// afforded. The button is still registered either way.
					if (!GameCore.canAfford((long) student.getRanking()))
					{
						g.setColor(255, 0, 0);
					}
					g.drawString(getAcResource(",+20,"), formatTenThousandDefault((long) student.getRanking()), 130.0f, rankY, 4);
					g.setColor(0, 0, 0);
					if (!GameCore.canAfford((long) student.getRanking()))
					{
						g.setColor(255, 0, 0);
					}
					int[] btn = layoutText(g, getLabel("雇用する"), box[7] - 5 - 15, rankY, 4, true, 5, true);
					InputHandler.addButton(g, btn[0], btn[1], btn[2], btn[3]);
				}
				else if (screenId == 22)
				{
					if (student.isMaxed())
					{
						g.setColor(60, 100, 200);
						g.drawString(formatLabelPadded("<0>を探検中です", GameCore.zones[GameCore.selectedZone].name), 120.0f, rankY, 2);
						// A maxed reporter is shown as away exploring. Input buttons are cleared,
						// so no dismiss button is offered.
						InputHandler.clear();
					}
					else
					{
						g.setColor(60, 100, 200);
						int[] btn = layoutText(g, getLabel("解雇する"), 120, rankY, 2, true, 10, true);
						InputHandler.addButton(g, btn[0], btn[1], btn[2], btn[3]);
					}
				}
				else if (screenId == 30)
				{
					g.setColor(0, 0, 0);
					int[] btn = layoutText(g, getLabel("取材開始"), 120, rankY, 2, true, 10, true);
					InputHandler.addButton(g, btn[0], btn[1], btn[2], btn[3]);
				}
				else if (screenId == 31)
				{
					g.setColor(0, 0, 0);
					int[] btn = layoutText(g, getLabel("執筆開始"), 120, rankY, 2, true, 10, true);
					InputHandler.addButton(g, btn[0], btn[1], btn[2], btn[3]);
				}
				else if (screenId == 24)
				{
					g.setColor(60, 100, 200);
					int[] btn = layoutText(g, getLabel("教育する"), 120, rankY, 2, true, 10, true);
					InputHandler.addButton(g, btn[0], btn[1], btn[2], btn[3]);
				}
				else if (screenId == 27)
				{
					g.setColor(60, 100, 200);
					int[] btn = layoutText(g, getLabel("ﾚﾍﾞﾙｱｯﾌﾟ"), 120, rankY, 2, true, 10, true);
					InputHandler.addButton(g, btn[0], btn[1], btn[2], btn[3]);
				}
				else if (screenId == 83)
				{
					// The item in category 10 can't be used once stat 0 has reached 30, so a
					// notice replaces the use button.
					if (item.category == 10 && student.calcValue(0) >= 30)
					{
						g.setColor(60, 100, 200);
						g.drawString(getLabel("これ以上体力アップ出来ません"), 120.0f, rankY, 2);
					}
					else
					{
						g.setColor(0, 0, 0);
						int[] btn = layoutText(g, getLabel("使う"), 120, rankY, 2, true, 10, true);
						InputHandler.addButton(g, btn[0], btn[1], btn[2], btn[3]);
					}
				}
				else if (screenId == 20)
				{
					g.setColor(60, 100, 200);
					g.drawString(formatLabelPadded("<0>の記者", GameCore.ranks.names[0]), 120.0f, rankY, 2);
				}

				if (student.started)
				{
					GameCore.icons.drawIcon(g, box[9] + 3, box[6] + 3, 19);
				}
				// Counts how many times each record has been drawn on this page. The levels array
				// must be at least as long as the largest recordId.
				levels[student.recordId]++;
			}
			else if (modeVal == 1)
			{
				g.setColor(30, 30, 30);
				g.drawString(getAcResource("11,,"), formatLabelPadded("<0> 職務履歴", student.name), 125.0f, rowY, 2);
				GameCore.drawPortrait(g, box[9] + 20, rowY + 12, 1, 2, student.recordId);
				int listTop = box[6] + 11;
				for (int k = 0; k < GameCore.skills.length; k++)
				{
					// Skills are laid out two per row, 23 pixels apart. Skill k goes in column k%2
					// and row k/2.
					int rowPosY = listTop + k / 2 * 23;
					int[] cell = GameCore.layoutCell(box[9] + 4, box[7] - 3, 4, k % 2, 2);
					Expedition skill = GameCore.skills[k];
					if (student.unlocked[k])
					{
						g.setColor(240, 240, 240);
						g.fillRect(cell[0], rowPosY, cell[1] - cell[0], 16.0f);
						if (student.selectedIndex == k)
						{
							g.setColor(0, 255, 128);
							g.drawRect(cell[0] - 1, rowPosY - 1, cell[1] - cell[0] + 2, 18.0f);
						}
						int textY = rowPosY + 2;
						if (student.selectedIndex == k)
						{
							g.setColor(60, 100, 200);
						}
						else
						{
							g.setColor(128, 128, 128);
						}
						g.drawString(getAcResource("10,,+1"), skill.name, cell[0] + 2, textY);
						if (student.counts[k] > 0)
						{
							GameCore.icons.drawCell(g, cell[1] - 14, textY + 4, 14, 4, 4);
							GameCore.drawSmallNumber(g, cell[1] - 2, textY, student.counts[k], 4);
						}
						if (student.marked[k])
						{
							GameCore.icons.drawIcon(g, cell[0] - 3, textY - 6, 19);
							// Drawing a marked skill also records it in dirtyCells, so the array
							// must be sized by recordId and by skill count.
							dirtyCells[student.recordId][k] = true;
						}
					}
				}
				int footerY = offsetForward(box[8]);
				g.setColor(60, 100, 200);
				g.drawString(getLabel("アイテムを使うと転職出来ます"), 120.0f, footerY, 2);
			}
		}
			break;
		case 23:
			{
				int[] box = drawPanelWithIndex(g, 218, 186, getLabel("記者の一覧"), 8, 24, 21, 4, index2, modes.length);
				int contentX = box[9] + 10;
				drawColumns(g, box, modes[index2], itemIds);
				int rowY = offsetForward(box[8]);
				g.setColor(60, 100, 200);
				g.drawString(getLabel("タッチで詳細を確認します"), 120.0f, rowY, 2);
				// The touch area carries the current mode OR 0x20000, which lets the handler tell
				// list taps apart from other codes.
				InputHandler.addTouchArea(g, 10, contentX, rowY, box[7] - 25, 10, modes[index2] | 0x20000);
			}
			break;
		case 29:
			{
				System.currentTimeMillis();
				int[] box = drawPanel(g, 230, 206, getLabel("企画会議"), 4, 8, 8, 4);
				System.currentTimeMillis();
				TileMap map = GameCore.tileMap;
				int left = box[9] + 10;
				int top = box[8] - 104;
				System.currentTimeMillis();
				int maxRight = Integer.MIN_VALUE;
				int maxBottom = Integer.MIN_VALUE;
				// Finds the largest right and bottom edge across all group-11 buildings, using
				// each tile's position plus 16 by 8. The view window is then anchored to that
				// corner.
				for (int idx = 0; idx < GameCore.tileMap.objectsByGroup[11].size(); idx++)
				{
					Building building = (Building) GameCore.tileMap.objectsByGroup[11].elementAt(idx);
					int terrainA = building.tiles[0][0].terrain;
					int elevA = building.tiles[0][0].elevation;
					int tileRight = building.tile.terrain + 16;
					int tileBottom = building.tile.elevation + 8;
					if (tileRight > maxRight)
					{
						maxRight = tileRight;
					}
					if (tileBottom > maxBottom)
					{
						maxBottom = tileBottom;
					}
				}

				System.currentTimeMillis();
				int panelBottom = maxBottom;
				if (dialogManager.state == 0)
				{
					// In dialog state 0 the window slides up by as much as 20 pixels while it
					// opens.
					panelBottom = maxBottom + Tween.interpolate(-20, 0, 10, dialogManager.animPhase, 25);
				}
				System.currentTimeMillis();

				// The view rectangle is 107 by 95 pixels ending just past the far building corner.
				// Each edge is clamped into the map bounds, so the rectangle shrinks near the
				// map's left or top edge.
				int boxRight = Game.clamp(maxRight + 15, map.left, map.left + map.width);
				int boxBottom = Game.clamp(panelBottom - 7, map.top, map.top + map.height);
				int leftEdge = Game.clamp(boxRight - 107, map.left, map.left + map.width);
				int topEdge = Game.clamp(boxBottom - 95, map.top, map.top + map.height);
				int boxW = boxRight - leftEdge;
				int boxH = boxBottom - topEdge;
				int relX = left - leftEdge;
				int relY = top - topEdge;

				drawVisible(left, top, leftEdge, topEdge, boxRight, boxBottom);
				System.currentTimeMillis();

				for (int li = 0; li < dialogManager.commands.size(); li++)
				{
					CommandBatch cmd = (CommandBatch) dialogManager.commands.elementAt(li);
					// Skips column-count-2 entries that have no row assigned.
					if (cmd.columnCount == 2 && cmd.rowCount == -1)
					{
						continue;
					}

					int cx = relX + cmd.cellWidth;
					int cy = relY + cmd.cellHeight;
					Building handler = cmd.handler;
					int cmdFlags = cmd.flags;
					int cmdExtra = cmd.marginLeft;

					if (cmd.columnCount == 2)
					{
						int flagA = cmd.marginLeft > 0 ? 1 : 0;
						int extraFlags = 0;
						if (cmd.extras != null)
						{
							int[] extraArr = (int[]) cmd.extras[0];
							Object[] extrasObj = cmd.extras;
							if (extraArr[3] != -1)
							{
								extraFlags = extraArr[3];
							}
							if (extraArr[2] % 3 > 0)
							{
								extraFlags |= 0x200;
							}
						}

						// Piece types with pieceInfo flag 5 set also spawn a base sprite one depth
						// unit behind the character, linked to the same handler.
						if (Game.pieceInfo[cmd.pieceType][5] == 1)
						{
							int spriteY = cmd.pieceType - 10;
							if (cmd.marginTop != 0)
							{
								spriteY += 4;
							}
							int spriteId = GameCore.spawnPiece(3, cmd.columnCount, cmd.rowCount, cy * 100 - 1, 13, spriteY, cx, cy - cmdExtra);
							PieceCache.link(3, handler.typeId, spriteId);
						}

						Student[] studentList = GameCore.students;
						int rowCount = cmd.rowCount;
						int valueId = GameCore.spawnCharacter(cmd.columnCount, cmd.rowCount, cy * 100, cmd.pieceType, cmd.marginTop, cx, cy - cmdExtra, extraFlags);
						if (flagA != 0)
						{
							PieceCache.link(3, handler.typeId, valueId);
						}
					}
					else
					{
						// Depth is the screen row times 100, so lower rows draw in front. The
						// margin term breaks ties within a row.
						int valueSeed = cy * 100 + cmd.marginLeft * 2;
						int spriteId = GameCore.spawnPiece(3, cmd.columnCount, cmd.rowCount, valueSeed, cmd.pieceType, cmd.marginTop, cx, cy - cmdExtra);
						if (handler != null)
						{
							PieceCache.link(3, handler.typeId, spriteId);
						}
					}
				}
				System.currentTimeMillis();

				drawTooltip(g, left, top, leftEdge, topEdge, boxRight, boxBottom);
				System.currentTimeMillis();

				for (int li = 0; li < dialogManager.pendingRecords.size(); li++)
				{
					int[] rec = (int[]) dialogManager.pendingRecords.elementAt(li);
					// A record with state -1 has not been placed yet. It is positioned 20 pixels
					// above the slot-table entry whose id matches rec[5]. A matching entry must
					// exist, or found stays null and the next line dereferences it.
					if (rec[4] == -1)
					{
						int k = 0;
						int[] found;
						while (true)
						{
							if (k >= dialogManager.slotTable.length)
							{
								found = null;
								break;
							}
							if (dialogManager.slotTable[k][0] == rec[5])
							{
								found = dialogManager.slotTable[k];
								break;
							}
							k++;
						}
						rec[1] = found[5] + relX;
						rec[2] = found[6] + relY - 20;
						rec[4] = 0;
					}
				}

				if (dialogManager.state == 0)
				{
					// State 0 fades black out over 10 frames; state 2 fades it back in over 6
					// frames after a 5-frame delay.
					int shade = Tween.interpolate(255, 0, 10, dialogManager.animPhase + 1, 0);
					g.setBlend(1, shade, 255 - shade);
					g.setColor(0, 0, 0);
					g.fillRect(left, top, boxRight - leftEdge, boxBottom - topEdge);
					g.resetBlend();
				}
				if (dialogManager.state == 2)
				{
					int shade = Tween.interpolate(0, 255, 6, dialogManager.animPhase - 5, 0);
					g.setBlend(1, shade, 255 - shade);
					g.setColor(0, 0, 0);
					g.fillRect(left, top, boxRight - leftEdge, boxBottom - topEdge);
					g.resetBlend();
				}

				int titleX = left + boxW + 5;
				int titleEnd = box[7] - 5;
				g.setColor(0, 0, 0);
				g.drawRect(titleX - 1, top - 1, titleEnd - titleX + 2, boxH + 2);
				g.setColor(60, 100, 200);
				g.fillRect(titleX, top, titleEnd - titleX, 17.0f);
				g.setColor(0, 0, 0);
				g.drawRect(titleX - 1, top - 1, titleEnd - titleX + 2, 18.0f);
				int titleY = top + 2;
				g.setColor(255, 255, 255);
				g.beginClip(titleX, titleY - 1, titleEnd - titleX, 14.0f);

				int lineCount = dialogManager.subtitle == null ? 1 : 2;
				for (int lineIdx = 0; lineIdx < lineCount; lineIdx++)
				{
					String lineText;
					if (lineIdx == 0)
					{
						lineText = dialogManager.title;
					}
					else
					{
						lineText = dialogManager.subtitle;
					}
					int textWidth = titleEnd - titleX;
					int measured = font.stringWidth(lineText);
					int textX = (textWidth - measured) / 2;
					int lineY = lineIdx * 13 + titleY - dialogManager.scrollPos;
					// A line wider than the title strip gets 20 pixels of gap and is drawn
					// repeatedly. Only the first line scrolls, moving left one pixel per frame
					// through tickerPos.
					if (measured > textWidth)
					{
						// Too wide: scroll the first line as a ticker
						measured += 20;
						textX = 0;
						if (lineIdx == 0)
						{
							textX = Game.distance(dialogManager.tickerPos + 5, 0) % measured;
							dialogManager.tickerPos--;
						}
					}
					if (measured < textWidth)
					{
						g.drawString(lineText, textX + titleX, lineY);
					}
					else
					{
						for (; textX < textWidth; textX += measured)
						{
							g.drawString(lineText, titleX + textX, lineY);
						}
					}
				}
				g.endClip();

				int panelW = titleEnd - titleX;
				int rowStartY = titleY + 15;
				int rowHeight = top + boxH - rowStartY;
				for (int k = 0; k < Magazine.weightIndices.length; k++)
				{
					int slot = Magazine.weightIndices[k];
					int[] cell = GameCore.layoutCell(titleX, titleEnd, 0, k, Magazine.weightIndices.length);
					int cellX = cell[2];
					int cellY = top + boxH - 42;
					// The grid is allocated lazily on first draw, one row per weight slot. Its X/Y
					// are reused later to animate incoming icons.
					if (gridFlags == null)
					{
						int[] dims =
						{ Magazine.weightIndices.length, 2 };
						gridFlags = (int[][]) Array.newInstance(int.class, dims);
					}
					gridFlags[slot][0] = cellX;
					gridFlags[slot][1] = cellY;
					int bump = 0;
					if (dialogManager.cellStates[slot][1] != 0)
					{
						// A nonzero blink state (1..8) picks a vertical offset from blinkSteps, so
						// the icon bobs as far as 3 pixels and back.
						bump = blinkSteps[dialogManager.cellStates[slot][1] - 1];
					}
					GameCore.drawNumber(g, 64, (long) dialogManager.cellStates[slot][0], cell[2], cellY + 23, 2);
					System.currentTimeMillis();
					GameCore.icons.drawCell(g, cellX, bump + cellY, 13, Magazine.categoryValues[slot], 2);
					System.currentTimeMillis();
				}

				int barY = box[6] + 6;
				g.setColor(104, 151, 240);
				g.setColor(66, 125, 237);
				int barX = box[9] + 2;
				int barTop = barY - 4;
				int barWidth = box[10] - 5;
				g.clipRect(barX, barTop, barWidth, 62.0f);
				int stepIdx = 0;
				// Checkerboard of 10-pixel squares inside a 62-pixel band. Each row is offset by
				// one square so the colours alternate.
				for (int yStep = 0; yStep < 62; yStep += 10)
				{
					int x = 0 - stepIdx % 2 * 10;
					int toggle = 0;
					while (x < barWidth)
					{
						if (toggle % 2 == 0)
						{
							g.setColor(83, 120, 192);
						}
						else
						{
							g.setColor(52, 100, 189);
						}
						g.fillRect(barX + x, barTop + yStep, 10.0f, 10.0f);
						x += 10;
						toggle++;
					}
					stepIdx++;
				}
				g.resetClip();
				g.setLineStyle(Game.lineStyle);
				g.drawLine(box[9] + 2, barTop + 62, box[7] - 3, barTop + 62);
				g.clipRect(0.0f, barY, 240.0f, 55.0f);
				// The list scrolls once content passes 55 pixels, which keeps the newest lines
				// inside the 55-pixel clip.
				int gaugeFill = Game.max(dialogManager.gaugeTarget - 55, 0);
				dialogManager.gaugeFill = gaugeFill;
				int listY = barY - dialogManager.gaugeFill;

				for (int j = 0; j < dialogManager.menuItems.size(); j++)
				{
					Object[] entryPair = (Object[]) dialogManager.menuItems.elementAt(j);
					int[] entryFlags = (int[]) entryPair[0];
					TextBlock entry = (TextBlock) entryPair[1];
					int entryKind = entryFlags[0];
					int isLeft;
					if (entryFlags[1] == 0)
					{
						isLeft = 1;
					}
					else
					{
						isLeft = 0;
					}
					int entryH = entry.getTextHeight();
					// An empty text block is still given 12 pixels of height so the row keeps its
					// spacing.
					if (entryH == 0)
					{
						entryH = 12;
					}
					Game.distance(entry.getTextWidth() + 2, entry.getMaxWidth());
					int labelW = entry.getTextWidth() + 10;
					int rowH = entryH + 5;
					int offX;
					if (isLeft != 0)
					{
						offX = 0;
					}
					else
					{
						offX = -labelW;
					}

					// Kind -1 is a narration line centred at x 120 with no speaker portrait.
					if (entryKind == -1)
					{
						int baseX = 120 - labelW / 2;
						if (entry.getText().length() > 0)
						{
							drawFrame(g, baseX, listY, labelW, rowH, -1);
							entry.draw(g, baseX + 5, listY + 2);
							System.currentTimeMillis();
						}
					}
					else
					{
						int baseX;
						if (isLeft != 0)
						{
							baseX = box[9];
						}
						else
						{
							baseX = box[7];
						}
						int dir;
						if (isLeft != 0)
						{
							dir = 1;
						}
						else
						{
							dir = -1;
						}

						int extraFlags = 0;
						if (entryFlags[3] != -1)
						{
							extraFlags = entryFlags[3];
						}
						int flags;
						if (entryFlags[2] % 3 > 0)
						{
							flags = extraFlags | 0x200;
						}
						else
						{
							flags = extraFlags | 0x100;
						}

						// The talk-animation counter resets once the text has fully appeared. Its
						// mod 3 value picks flag 0x200 or 0x100 on the next frame.
						if (entry.isFinished())
						{
							entryFlags[2] = 0;
						}
						else
						{
							entryFlags[2]++;
						}

						GameCore.drawPerson(g, baseX + dir * 13, listY + rowH, 1, isLeft != 0 ? 2 : 0, entryKind, flags);
						System.currentTimeMillis();

						if (entry.getText().length() > 0)
						{
							drawFrame(g, dir * 25 + baseX + offX, listY, labelW, rowH, isLeft != 0 ? 1 : 0);
							entry.draw(g, dir * 25 + baseX + offX + 5, listY + 2);
							System.currentTimeMillis();
						}
					}
					listY += rowH + 2;
				}

				for (int j = 0; j < dialogManager.pendingRecords.size(); j++)
				{
					int[] rec = (int[]) dialogManager.pendingRecords.elementAt(j);
					int kind = rec[0];
					int rx = rec[1];
					int ry = rec[2];
					int nameId = Magazine.categoryValues[kind];
					if (rec[4] == 0)
					{
						g.clipRect((float) left, (float) top, (float) boxW, (float) boxH);
						GameCore.icons.drawCell(g, rx, ry, 13, nameId, 66);
						g.resetClip();
						System.currentTimeMillis();
						// Once a flying icon reaches the top of the view, it moves to state 1 and
						// restarts 50 pixels above its grid slot.
						if (ry <= top + 1)
						{
							rec[4] = 1;
							rec[1] = gridFlags[kind][0];
							rec[2] = -50;
						}
					}
					else if (rec[4] == 1)
					{
						int slotY = gridFlags[kind][1];
						int animY = rec[2] + slotY;
						g.clipRect((float) titleX, (float) rowStartY, (float) panelW, (float) rowHeight);
						GameCore.icons.drawCell(g, rx, animY, 13, nameId, 2);
						g.resetClip();
						System.currentTimeMillis();
					}
				}

				int innerX = left + boxW + 5;
				int innerEnd = box[7] - 5;
				g.setColor(60, 100, 200);
				String footer = dialogManager.footer;
				g.setColor(60, 100, 200);
				g.drawString(footer, innerX + (innerEnd - innerX) / 2, top + boxH - 64, 2);
				System.currentTimeMillis();
				InputHandler.setTouchMode(5, 20);
			}
			break;
		case 32:
		case 33:
			{
				int[] box = drawPanel(g, 218, 162, formatLabelPadded("<0>さん", currentEntry.name), 8, 24, 21, 4);
				int rowY = offsetBack(box[6]);
				g.setColor(60, 100, 200);
				if (screenId == 32)
				{
					g.drawString(getLabel("取材中"), 120.0f, rowY, 2);
				}
				else if (screenId == 33)
				{
					g.drawString(getLabel("執筆中"), 120.0f, rowY, 2);
				}
				int contentX = box[9] + 10;
				int contentTop = box[8] - 30 + 10 - 62;
				int bodyX;
				int bodyY;
				if (screenId == 32)
				{
					GameCore.cityRenderer.draw(g, contentX, contentTop, 0, GameCore.zones[calendar.authorIndex].imageId);
					bodyX = contentX + 36 + 5;
					bodyY = contentTop + 62 - 1;
					int spriteA = 4;
					int spriteB = 0;
					// levels holds the pose kind, its counter, and then the extra draw flag. Kind
					// 99 uses the standard walking animation.
					int lvlKind = levels[0];
					int lvlVal = levels[1];
					if (lvlKind == 0)
					{
						spriteA = 14;
						spriteB = lvlVal < 4 ? 0 : 1;
					}
					else if (lvlKind == 1)
					{
						spriteA = 14;
						spriteB = 2;
					}
					else if (lvlKind == 2)
					{
						spriteA = 14;
						spriteB = lvlVal >= 0 ? lvlVal / 10 % 2 + 1 : 2;
					}
					else if (lvlKind == 99)
					{
						spriteA = 4;
						spriteB = GameCore.animFrame(4, lvlVal);
					}
					GameCore.drawPerson(g, bodyX, bodyY, spriteA, spriteB, currentEntry.recordId, levels[2]);
					g.setBlend(1, 160, 255);
					for (int k = 0; k < overlays.size(); k++)
					{
						int[] ov = (int[]) overlays.elementAt(k);
						GameCore.markers.draw(g, ov[0] + bodyX, ov[1] + bodyY, 33, ov[2]);
					}
					g.resetBlend();
					InputHandler.setTouchMode(5, 20);
				}
				else
				{
					bodyX = contentX + 36 + 5;
					bodyY = contentTop + 62 - 2 - 5;
					int iconX = bodyX - 8;
					int iconY = bodyY - 4;
					// The first building in groups 8 and 7 must exist; both are read without an
					// emptiness check.
					Item itemA = ((Building) GameCore.tileMap.objectsByGroup[8].firstElement()).type;
					Item itemB = ((Building) GameCore.tileMap.objectsByGroup[7].firstElement()).type;
					GameCore.sprites[0].draw(g, iconX, iconY, itemA.panelIndex, 2);
					GameCore.drawPortrait(g, bodyX, bodyY - itemA.getBlockCount(), 13, 6, currentEntry.recordId);
					int iconX2 = iconX + 0;
					int iconY2 = iconY + 16;
					GameCore.sprites[0].draw(g, iconX2, iconY2, itemB.panelIndex, 2);
					int[] offsetB = itemB.getOffset(2);
					int lvlA = levels[0];
					int lvlB = levels[1];
					int frame;
					if (lvlA == 0)
					{
						frame = lvlB < 4 ? 0 : 6;
					}
					else if (lvlA == 1)
					{
						frame = 6;
					}
					else if (lvlA == 2)
					{
						frame = lvlB == 0 ? 8 : 6;
					}
					else if (lvlA == 99)
					{
						frame = 0;
					}
					else
					{
						frame = 6;
					}
					// On the writing screen, the ring sprite is drawn in two layers, frames 1 and
					// 3, behind and in front of the portrait.
					if (screenId == 33)
					{
						GameCore.ringIcons.draw(g, offsetB[0] + iconX2, offsetB[1] + iconY2 - itemB.getBlockCount(), 4, 2, 1);
					}
					GameCore.drawPortrait(g, bodyX, bodyY - itemA.getBlockCount(), 12, frame, currentEntry.recordId);
					if (screenId == 33)
					{
						GameCore.ringIcons.draw(g, offsetB[0] + iconX2, offsetB[1] + iconY2 - itemB.getBlockCount(), 4, 2, 3);
					}
					InputHandler.setTouchMode(5, 20);
				}
				int listX = contentX + 72 + 10;
				int listY = box[8] - 30;
				for (int k = 0; k < Magazine.weightIndices.length; k++)
				{
					int slot = Magazine.weightIndices[k];
					int bump = rows[slot][1] != 0 ? blinkSteps[rows[slot][1] - 1] : 0;
					int[] cell = GameCore.layoutCell(listX, box[7] - 10, 0, k, Magazine.weightIndices.length);
					GameCore.drawNumber(g, 64, (long) rows[slot][0], cell[2], listY, 2);
					GameCore.icons.drawCell(g, cell[2], listY - 23 + bump, 13, Magazine.categoryValues[slot], 2);
				}
				g.clipRect(0.0f, box[6] + 1, 240.0f, 240.0f);
				for (int k = 0; k < bonuses.size(); k++)
				{
					int[] bonus = (int[]) bonuses.elementAt(k);
					if (bonus[3] == 1)
					{
						int by = bodyY - 28 + bonus[1];
						GameCore.icons.drawCell(g, bodyX, by, 13, Magazine.categoryValues[bonus[0]], 66);
					}
					else
					{
						// Bonus icons that aren't on the body are placed in the column of their
						// category's position in weightIndices.
						int bx = GameCore.layoutCell(listX, box[7] - 10, 0, ArrayUtil.indexOf(Magazine.weightIndices, bonus[0]), Magazine.weightIndices.length)[2];
						int by = bonus[1] + (listY - 23);
						GameCore.icons.drawCell(g, bx, by, 13, Magazine.categoryValues[bonus[0]], 2);
					}
				}
				g.resetClip();
				// The round counter only appears from the second round onward.
				String roundText = itemIds[0] >= 2 ? formatNumber("<0>回目", itemIds[0]) : "";
				String statusText = showHelp ? getLabel("完了") : roundText;
				g.setColor(60, 100, 200);
				g.drawString(statusText, listX + (box[7] - 10 - listX) / 2, listY - 48, 2);
				int rowYTop = offsetForward(box[8]);
				if (title3 != null)
				{
					g.setColor(30, 30, 30);
					g.drawString(title3, 120.0f, rowYTop, 2);
				}
				if (showHelp)
				{
					GameCore.icons.drawIcon(g, box[7] - 5, box[2] - 3, 40);
					GameCore.icons.frames[40].update();
					InputHandler.setTouchMode(4, 20);
				}
			}
			break;
		case 35:
			drawStats(g, drawPanel(g, 218, 186, getLabel("定期購読者層の変化"), 8, 24, 21, 4), true);
			break;
		default:
			drawScreen3(g);
		}
	}

}
