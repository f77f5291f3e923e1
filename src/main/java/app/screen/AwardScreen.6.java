package app.screen;

import app.Game;
import app.MathUtils;
import app.game.Article;
import app.game.Mission;
import ralrarex.android.anim.Easing;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.TextUtil;
import map.Building2;
import map.Magazine;
import map.Town;

import java.util.Vector;

public final class AwardScreen extends BaseScene implements Runnable {
	private static final int[][] slotRects = {{7, 8}, {7, 3}, {0, 3}, {37, 3}, {37, 3}, {0, 0}, {0, 0}};
	public static int cameraX = 0;
	public static int hudHeight = 24;
	public static int screenWidth = 240;
	public static final int colorGreen = Graphics.rgb(89, 182, 50);
	public static final int colorMagenta = Graphics.rgb(255, 0, 255);
	public static int[] selectedCell = new int[2];
	private static int[] choiceBuffer = new int[10];
	// one reusable result array per menu length
	private static int[][] choiceCache = new int[10][];
	public int cachedCount2;
	public int cachedSlot;
	public int cachedCount0;
	public int cachedCount1;
	public long lastTickTime;
	public boolean redrawRequested;
	public boolean softKeysLocked;
	public int phase;
	public boolean closing;
	public String title2;
	public String nextKey;
	public boolean alarmPlayed;
	public int pendingCount;
	private MenuScreen pendingMenu;
	private int traceId;
	private int[] cachedTiles;
	private int effectTimer;
	private int lastZ;
	private int extractFlag;
	private int animState;
	private int musePending;
	private int messageStep;
	public int mode;
	public boolean altSoftKeys;
	protected long lastFrameTime;
	protected long elapsedTime;
	public int state;
	private int streakIndex;
	private Vector candidateList;
	private Vector articleList;
	private int[][] streaks;
	private int cursorX;
	private int cursorY;
	private TextBox labelView;
	private int phase2;
	private Vector actionQueue;
	public int slotWidth;
	public int slotHeight;
	public int seasonAnimFrame;
	public int slotAreaHeight;
	public int subMode;
	public int streakStripWidth;
	public int barHeight;
	public int fieldHeight;
	public int fieldDepth;
	public int lastScrollPos;
	public int xOffset = 0;
	private int[] activeCostIndices;
	private int[][] layerCells;

	private void startAnimation(int musePending) {
		this.animState = 1;
		this.extractFlag = 0;
		this.musePending = musePending;
		this.packPair(Game.softKeyLabels[0], Game.softKeyLabels[0]);
	}

	private void playSlotSound(int stateId) {
		// Labels change only when no animation is running (animState -1) and soft keys are not
		// locked.
		if (this.animState != -1 || this.softKeysLocked) {
			return;
		}

		int[] rect = slotRects[stateId];
		if (rect == null) {
			return;
		}

		int x = rect[0];
		int y = rect[1];
		// In states 3 and 4 the first soft key is replaced with label 0, depending on which row
		// (fieldHeight) is selected.
		if (stateId == 3 && this.fieldHeight == 0) {
			x = 0;
		}

		if (this.altSoftKeys && (stateId == 4 || stateId == 3) && this.fieldHeight == 1) {
			x = 0;
		}

		int nBatch = Game.softKeyLabels[x];
		int nMask = Game.softKeyLabels[y];
		this.packPair(nBatch, nMask);
	}

	private void addDelay(int time) {
		this.actionQueue.addElement(new Object[] {new int[] {0, time}});
	}

	private void setMode(int value) {
		gameData.gameMode = value;
		gameData.modeTimer = 0;
		// Entering mode 7 drops the cached tiles, which forces them to be rebuilt.
		if (value == 7) {
			this.cachedTiles = null;
		}

	}

	private void markPending(int bucketId) {
		for(int i = 0; i < gameData.tasks.size(); ++i) {
			int[] entry = (int[])gameData.tasks.elementAt(i);
			int facultyId = entry[0];
			// Only tasks whose first field is 3 are moved into the given bucket and have their
			// progress field reset.
			if (facultyId == 3) {
				entry[6] = bucketId;
				entry[5] = 0;
			}
		}

	}

	private void advanceMessage(int step) {
		this.phase2 = step;
		this.messageStep = 0;
		int id;
		if (step == 0) {
			this.addEntry(this.formatLabelPadded("<0>\u3078\u3088\u3046\u3053\u305d\u3002\n\u4eca\u5e74\u3082\u5353\u8d8a\u3057\u305f\u8a18\u4e8b\u304c\u96c6\u307e\u308a\u307e\u3057\u305f\n\u3055\u3042\u3001\u65e9\u901f\u767a\u8868\u3057\u3066\u3044\u304d\u307e\u3057\u3087\u3046!!", "\u5168\u56fd\uff80\uff73\uff9d\u8a8c\uff76\uff6f\uff8c\uff9f"), 40);
			this.addDelay(1);
		} else {
			Mission cellAward;
			String s;
			if (step == 1) {
				// streakIndex has to start at -1 so the first step-1 call reads streaks[0]; each
				// step-1 call moves it on by one, so it must not be called past streaks.length -
				// 1.
				++this.streakIndex;
				this.title2 = "";
				this.nextKey = "";
				this.alarmPlayed = false;
				this.pendingCount = 0;
				cellAward = gameData.awards[this.streaks[this.streakIndex][0]];
				id = this.streaks[this.streakIndex][1];
				if (this.streakIndex == 0) {
					s = TextUtil.convert("\u307e\u305a\u306f");
				} else if (this.streakIndex == this.streaks.length - 1) {
					s = TextUtil.convert("\u305d\u3057\u3066");
				} else {
					s = TextUtil.convert("\u7d9a\u304d\u307e\u3057\u3066");
				}

				if (cellAward.type == 0) {
					this.addEntry(this.formatLabelPadded("<0>\uff7d\uff83\uff77\u306a\u6587\u7ae0\u306e\u8a18\u4e8b\u306b\u8d08\u3089\u308c\u308b\n\u8cde\u91d1<1>\u306e<co=60,100,200><2></co>\u3067\u3059\u2026!!", s + "\t" + formatTenThousand(cellAward.prize, true) + "\t" + cellAward.name), 40);
				} else if (cellAward.type == 1) {
					this.addEntry(this.formatLabelPadded("<0>\u8cde\u91d1<1>\u306e<co=60,100,200><2></co>\u306f\u2026", s + "\t" + formatTenThousand(cellAward.prize, true) + "\t" + cellAward.name), 40);
				} else if (cellAward.type == 5) {
					this.addEntry(this.formatLabelPadded("\u6b21\u306f\u8cde\u91d1<0>\u306e<co=60,100,200><1></co>\u3067\u3059\u2026", formatTenThousand(cellAward.prize, true) + "\t" + cellAward.name), 40);
				} else if (cellAward.type == 6) {
					this.addEntry(this.formatLabelPadded("\u3055\u3066\u6700\u5f8c\u306e\uff78\uff9e\uff97\uff9d\uff8c\uff9f\uff98\u767a\u8868\u306e\u524d\u306b\u3001\n\u7f70\u91d1<0>\u306e<co=60,100,200><1></co>\u306e\u767a\u8868\u3067\u3059", formatTenThousand(-cellAward.prize, true) + "\t" + cellAward.name), 40);
				} else if (cellAward.type == 7) {
					this.addEntry(this.formatLabelPadded("\u3055\u3066!!\u3044\u3088\u3044\u3088<co=60,100,200><0></co>\u306e\u767a\u8868\u3067\u3059!!", cellAward.name), 40);
					this.addEntry(this.formatLabelPadded("\u4eca\u5e74\u306e<0><1>\u306f\u2026", "\u5168\u56fd\uff80\uff73\uff9d\u8a8c\uff76\uff6f\uff8c\uff9f\t" + cellAward.name), 40);
					this.addEntry(TextUtil.convert("\u306a\u3093\u3068\u2026\u2026"), 40);
				} else if (id == -99) {
					this.addEntry(this.formatLabelPadded("<0><co=60,100,200><1></co>\u306e\u767a\u8868\u3068\u884c\u304d\u305f\u3044\u6240\u3067\u3059\u304c\u2026\n\u4e3b\u50ac\u306e<co=60,100,200><2></co>\u304c\u89e3\u6563\u3057\u305f\u70ba\u3001\n\u5ec3\u6b62\u3068\u306a\u308a\u307e\u3057\u305f\u3002", s + "\t" + cellAward.name + "\t" + gameData.companies[cellAward.organizer].name), 40);
					this.addDelay(1);
					if (cellAward.type == 2) {
						gameData.saveData.intValues[85] = 1;
					}

					if (cellAward.type == 3) {
						gameData.saveData.intValues[86] = 1;
					}

					if (cellAward.type == 4) {
						gameData.saveData.intValues[87] = 1;
					}
				} else {
					this.addEntry(this.formatLabelPadded("<0><1>\u306b\u3088\u308b<co=60,100,200><2></co>\u3002\u53d7\u8cde\u3057\u305f\u8a18\u4e8b\u306f\u2026\u2026", s + "\t" + gameData.companies[cellAward.organizer].name + "\t" + cellAward.name), 40);
				}
			} else if (step == 2) {
				cellAward = gameData.awards[this.streaks[this.streakIndex][0]];
				id = this.streaks[this.streakIndex][1];
				this.alarmPlayed = false;
				// Ids below 1000 index gameData.articles; 1000 and above point to
				// gameData.magazines at id - 1000. The winner is removed from its candidate list
				// so it cannot be drawn again.
				if (id < 1000) {
					Article article = gameData.articles[id];
					this.title2 = article.title;
					this.nextKey = article.company;
					this.articleList.removeElement(article);
				} else {
					Magazine mzn = (Magazine)gameData.magazines.elementAt(id - 1000);
					this.title2 = mzn.title;
					this.nextKey = gameData.saveData.stringValues[0];
					this.candidateList.removeElement(mzn);
				}

				this.addEntry(this.formatLabelPadded("<0>\u306e\u3001\n\u300e<co=60,100,200><1></co>\u300f\u304c\u53d7\u8cde\u3057\u307e\u3057\u305f!!", this.nextKey + "\t" + this.title2), 60);
				if (cellAward.prize < 0) {
					this.addEntry(TextUtil.convert("\u4e8c\u5ea6\u3068\u53d7\u8cde\u3057\u306a\u3044\u3088\u3046\u52aa\u529b\u3057\u3066\u4e0b\u3055\u3044"), 60);
				}

				// Extra congratulations are queued only for a magazine winner with a positive
				// prize; a negative prize instead adds the warning line above.
				if (id >= 1000 && cellAward.prize > 0) {
					if (cellAward.type == 7) {
						this.addEntry(this.formatLabelPadded("\u307f\u3054\u3068\u8cde\u91d1<0>\u3082\u7372\u5f97\u3057\u307e\u3057\u305f!!", formatTenThousand(cellAward.prize, true)), 60);
					} else if (cellAward.extraPrizes.length > 0 && !cellAward.extraAwarded) {
						this.addEntry(TextUtil.convert("\u4eca\u56de\u306f\u7279\u5225\u306b\u526f\u8cde\u3082\u8d08\u3089\u308c\u307e\u3059\u3002\n\u304a\u3081\u3067\u3068\u3046!!"), 60);
					} else {
						this.addEntry(this.formatLabelPadded("<0>\u7de8\u96c6\u90e8\u306b\n\u5927\u304d\u306a\u62cd\u624b\u3092!!", this.nextKey), 60);
					}
				}

				// The last award gets a longer pause (3) than those before it (1).
				if (this.streakIndex == this.streaks.length - 1) {
					this.addDelay(3);
				} else {
					this.addDelay(1);
				}
			} else if (step == 3) {
				this.addEntry(TextUtil.convert("\u4eca\u5e74\u53d7\u8cde\u3057\u305f\u4f1a\u793e\u3082\u305d\u3046\u3067\u306a\u3044\u4f1a\u793e\u3082\u307e\u305f\u6765\u5e74\u3092\u76ee\u6307\u3057\u3066\u9811\u5f35\u3063\u3066\u304f\u3060\u3055\u3044\u3002"), 40);
				this.addEntry(TextUtil.convert("\u4ee5\u4e0a\u3067\u6388\u8cde\u5f0f\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002\n\u3055\u3088\u3046\u306a\u3089"), 40);
				this.actionQueue.addElement(new Object[] {new int[] {3}});
			}
		}

		this.cursorX = 0;
		this.cursorY = 0;

		// add up how long the queued messages and pauses take to play
		for(int i = 0; i < this.actionQueue.size(); ++i) {
			Object[] action = (Object[])this.actionQueue.elementAt(i);
			int[] cmd = (int[])action[0];
			if (cmd[0] == 1) {
				String text = (String)action[1];
				int extra = cmd[2];
				int duration;
				if (text == null) {
					duration = 0;
				} else {
					TextBox box = new TextBox();
					box.setCharsPerSecond(this.labelView.getCharsPerSecond());
					box.setSize(this.labelView.getWidth(), this.labelView.getHeight());
					box.setStyle(3);
					box.layout();
					// An integer division by zero happens here if the label view's
					// chars-per-second is 0.
					duration = text.length() * 1000 / box.getCharsPerSecond() + 0;
					if (extra != -1) {
						duration += extra;
					}

					box.setText(text);
					int lines = box.getLineCount();
					if (lines > 27) {
						lines -= 27;
						duration += lines / 4;
					}
				}

				this.cursorX += duration;
			} else if (cmd[0] == 2) {
				this.cursorX += cmd[1];
			}
		}

		if (step != 1 || this.streaks[this.streakIndex][1] == -99) {
			return;
		}

		// When a named award is announced (step 1, not withdrawn), the last queued message gets a
		// 1000 ms extra hold, giving a pause before the winner is revealed. This runs after the
		// total is summed, so cursorX does not include that second.
		for(int i = this.actionQueue.size() - 1; i >= 0; --i) {
			Object[] action = (Object[])this.actionQueue.elementAt(i);
			int[] cmd = (int[])action[0];
			if (cmd[0] == 1) {
				cmd[2] = 1000;
				break;
			}
		}

	}

	private boolean handleInput() {
		boolean result = true;
		long currentTime = System.currentTimeMillis();
		// The frame delta is clamped to 0..1000 ms, so a clock step backwards or a long stall
		// cannot produce a negative or huge step.
		this.elapsedTime = Game.clamp(currentTime - this.lastFrameTime, 0L, 1000L);
		this.lastFrameTime = currentTime;
		this.traceId = 10100;
		if (this.state == 0) {
			int[] choices = this.getChoices();
			boolean upPressed = false;
			boolean downPressed = false;
			if (this.uiManager.isKeyRepeated(131072)) {
				upPressed = true;
			}

			if (this.uiManager.isKeyRepeated(524288)) {
				downPressed = true;
			}

			int delta = downPressed ? 1 : (upPressed ? -1 : 0);
			// The cursor saved in intValues[26] is clamped to the current list, so with one entry
			// it stays at 0; up and down pressed together count as down.
			this.gameData.saveData.intValues[26] = Game.clamp(delta + this.gameData.saveData.intValues[26], 0, choices.length - 1);
			if (this.uiManager.isKeyRepeated(65536) || this.uiManager.isKeyRepeated(262144)) {
				if (this.gameData.isUnlocked(4)) {
					if (this.subMode == 0) {
						this.gameData.town.refresh();
					}

					this.setState(1);
				}
			} else if (this.uiManager.isKeyPressed(1048576)) {
				this.subMode = 0;
				MenuScreen scene = null;
				int choice = this.getChoice();
				if (choice == 0) {
					scene = new MenuScreen(86);
				} else if (choice >= 100) {
					Magazine mzn = (Magazine)this.gameData.magazines.elementAt(choice % 100);
					int index = this.gameData.magazines.indexOf(mzn);
					if (index != -1) {
						scene = new MenuScreen(94);
						scene.args = new int[] {index};
					}
				} else if (choice == 2 && this.gameData.canOpenIssue()) {
					scene = new MenuScreen(51);
				}

				if (scene != null) {
					return openScene(scene);
				}
			}
		} else if (this.state == 1 || this.state == 3) {
			if (this.state == 3 && this.fieldHeight == 1 && !this.gameData.hasSeenHint(359)) {
				this.gameData.showHint(359);
				return result;
			}

			int oldHeight = this.fieldHeight;
			if (this.uiManager.isKeyRepeated(131072)) {
				// Adding 2 before the modulo keeps the result in 0..1 when it goes below zero, so
				// the two rows wrap around.
				this.fieldHeight = (this.fieldHeight - 1 + 2) % 2;
			} else if (this.uiManager.isKeyRepeated(524288)) {
				this.fieldHeight = (this.fieldHeight + 1 + 2) % 2;
			}

			if (oldHeight != this.fieldHeight && this.fieldHeight == 1) {
				this.gameData.town.refresh();
			}

			if (this.state == 1 && (this.uiManager.isKeyRepeated(65536) || this.uiManager.isKeyRepeated(262144))) {
				this.setState(0);
			} else if (this.uiManager.isKeyPressed(1048576)) {
				if (this.fieldHeight == 0) {
					if (this.state != 1) {
						return openScene(new MenuScreen(62));
					}

					this.setState(3);
				} else if (this.state == 1) {
					this.setState(3);
				} else {
					this.setState(4);
				}
			} else if (Game.isKeyTriggered(3)) {
				if (this.state == 1) {
					this.setState(0);
				} else {
					if (this.state == 3 && this.streakStripWidth == 0) {
						this.subMode = 0;
					}

					// Back from state 3 goes to the state stored in streakStripWidth, and subMode
					// is reset only when that target is 0.
					this.setState(this.streakStripWidth);
				}
			} else if (Game.isKeyTriggered(37)) {
				return openScene(new MenuScreen(59));
			}
		} else if (this.state == 2 || this.state == 4) {
			int dy = 0;
			int dx = 0;
			if (this.uiManager.isKeyRepeated(65536)) {
				dx = -1;
			} else if (this.uiManager.isKeyRepeated(262144)) {
				dx = 1;
			} else if (this.uiManager.isKeyRepeated(131072)) {
				dy = -1;
			} else if (this.uiManager.isKeyRepeated(524288)) {
				dy = 1;
			}

			// A selection inside a building that spans several cells is moved to the building's
			// first cell (left/up/down) or past its last cell (right), so one press steps over the
			// whole building. The grid is 10 wide and 4 high, and both axes wrap.
			if (dx != 0 || dy != 0) {
				int index = selectedCell[1] * 10 + selectedCell[0];
				int[] streaks = this.computeStreaks();
				int startIndex;
				if (index < streaks.length) {
					// computeStreaks gives, for each cell, how far it lies from the start of its
					// building, so index minus that value is the building's first cell.
					startIndex = index - streaks[index];
					if (this.gameData.town.slots[startIndex] != null) {
						index = this.gameData.town.slots[startIndex].getSpec().width + startIndex - 1;
					}
				} else {
					startIndex = index;
				}

				int targetGridX = startIndex % 10;
				int targetGridY = startIndex / 10;
				int currentGridX = index % 10;
				int currentGridY = index / 10;
				int newGridX = selectedCell[0];
				int newGridY = selectedCell[1];
				if (dx > 0) {
					targetGridX = (currentGridX + 1) % 10;
				} else if (dx < 0) {
					targetGridX = (targetGridX - 1 + 10) % 10;
					currentGridY = targetGridY;
				} else if (dy > 0) {
					currentGridY = (targetGridY + 1) % 4;
				} else if (dy < 0) {
					currentGridY = (targetGridY - 1 + 4) % 4;
				} else {
					currentGridY = newGridY;
					targetGridX = newGridX;
				}

				selectedCell[0] = targetGridX;
				selectedCell[1] = currentGridY;
			}

			if (this.uiManager.isKeyPressed(1048576)) {
				int index = selectedCell[1] * 10 + selectedCell[0];
				if (index < this.gameData.town.slots.length) {
					Building2 buildingAtSlot = this.gameData.town.slots[index];
					if (buildingAtSlot == null) {
						// A new build opens only while fewer than Town.maxConstructions() sites
						// are under construction; otherwise the limit message is shown.
						if (Town.maxConstructions() > this.gameData.town.countUnderConstruction()) {
							MenuScreen menu = new MenuScreen(57);
							menu.origin = 1;
							menu.targetSlot = selectedCell[1] * 10 + selectedCell[0];
							return openScene(menu);
						}

						return openScene(this.createMessage("\u540c\u6642\u306b\u5de5\u4e8b\u51fa\u6765\u308b\u306e\u306f\n\u6700\u5927<0>\u4ef6\u307e\u3067\u3067\u3059", Town.maxConstructions()));
					}

					Vector states = new Vector();
					int selIndex = 0;
					Building2 cur = null;

					// Adjacent slots holding the same building are merged so each building is
					// listed once; selIndex marks the one under the cursor.
					for(int i = 0; i < this.gameData.town.slots.length; ++i) {
						Building2 b = this.gameData.town.slots[i];
						if (b != null && cur != b) {
							states.addElement(new Integer(this.gameData.town.buildings.indexOf(b)));
							if (buildingAtSlot == b) {
								selIndex = states.size() - 1;
							}
						}

						cur = b;
					}

					this.animator = new MenuScreen(60);
					this.animator.args = MathUtils.toIntArray(states);
					this.animator.selection = selIndex;
					this.animator.origin = 1;
					this.animator.targetSlot = selectedCell[1] * 10 + selectedCell[0];
					return openScene(this.animator);
				}
			} else if (Game.isKeyTriggered(3)) {
				if (this.state == 2) {
					this.setState(1);
				} else {
					this.setState(3);
				}
			} else if (Game.isKeyTriggered(37)) {
				return openScene(new MenuScreen(59));
			}
		}

		this.traceId = 10205;
		this.playSlotSound(this.state);
		this.traceId = 10206;
		return result;
	}

	private void drawSelectionHud() {
		int[] sRoot = this.gameData.saveData.intValues;
		long[] sNata = this.gameData.saveData.longValues;
		Game.seasonOf(sRoot[1]);
		if (this.cachedSlot == sRoot[0] && this.cachedCount0 == sRoot[1] && this.cachedCount1 == sRoot[2] && this.lastTickTime == sNata[0] && this.seasonAnimFrame == Integer.MAX_VALUE) {
			int season = this.cachedCount2;
		}

		Graphics g = this.uiManager.getGraphics(this.gameData.mainLayer);
		Image sRes = this.gameData.hudSprites.images[this.gameData.hudSprites.frames[1].getCell(0, 0)[1]];
		this.gameData.hudSprites.draw(g, 0.0F, 0.0F, 1);
		this.gameData.hudSprites.draw(g, 50.0F, 8.0F, 0, 0);
		this.gameData.hudSprites.draw(g, 85.0F, 8.0F, 0, 1);
		this.gameData.hudSprites.draw(g, 115.0F, 8.0F, 0, 2);
		g.drawRegion(sRes, 25.0F, 1.0F, 25, 1, 25, 21);
		this.gameData.drawNumber(g, 29, "", this.gameData.saveData.intValues[0] + 1, "", 48, 6, 0, 4);
		this.cachedSlot = this.gameData.saveData.intValues[0];
		g.drawRegion(sRes, 61.0F, 1.0F, 61, 1, 24, 21);
		this.gameData.drawNumber(g, 29, "", this.gameData.saveData.intValues[1] + 1, "", 83, 6, 0, 4);
		this.cachedCount0 = this.gameData.saveData.intValues[1];
		g.drawRegion(sRes, 95.0F, 1.0F, 95, 1, 20, 21);
		this.gameData.drawNumber(g, 29, "", this.gameData.saveData.intValues[2] + 1, "", 113, 6, 0, 4);
		this.cachedCount1 = this.gameData.saveData.intValues[2];
		// Integer.MAX_VALUE means no season change is animating; otherwise the icon scrolls 18 px
		// over 15 frames and the last frame returns it to the idle value.
		if (this.seasonAnimFrame == Integer.MAX_VALUE) {
			int season = Game.seasonOf(this.gameData.saveData.intValues[1]);
			this.gameData.hudSprites.draw(g, 0.0F, 1.0F, 3, season);
			this.cachedCount2 = season;
		} else {
			// slide the previous season's icon out while the new one comes in
			int[] nPhaseIds = this.activeCostIndices;
			nPhaseIds[0] = Game.seasonOf(this.gameData.saveData.intValues[1]);
			// The previous season is the current one minus one, wrapped into 0..3.
			nPhaseIds[1] = (nPhaseIds[0] - 1 + 4) % 4;
			g.setClip(1.0F, 2.0F, 240.0F, 18.0F);
			++this.seasonAnimFrame;
			int offset = Easing.interpolate(0, 18, 15, this.seasonAnimFrame, 50) + 1;
			this.gameData.hudSprites.draw(g, 0.0F, offset - 18, 3, nPhaseIds[0]);
			this.gameData.hudSprites.draw(g, 0.0F, offset, 3, nPhaseIds[1]);
			if (this.seasonAnimFrame >= 15) {
				this.seasonAnimFrame = Integer.MAX_VALUE;
			}

			g.clearClip();
			// Setting -1 makes the cached season unequal to any real season after the slide
			// finishes.
			this.cachedCount2 = -1;
		}

		this.lastTickTime = this.gameData.saveData.longValues[0];
	}

	private int[] getChoices() {
		int[] itemCnv = choiceBuffer;
		itemCnv[0] = 0;
		int index = 1;

		// At most the first three magazines are offered; an entry is listed as 100 plus its index
		// so getChoice callers can tell it from the fixed ids 0, 2 and 3.
		for(int i = 0; i < this.gameData.magazines.size() && i < 3; ++i) {
			Magazine mzn = (Magazine)this.gameData.magazines.elementAt(i);
			if (mzn.status != 0 && mzn.status != 2) {
				itemCnv[index++] = i + 100;
			}
		}

		Magazine mz = this.gameData.currentMagazine;
		if (mz != null && mz.status == 1) {
			int c2 = mz.primaryState;
			int m = mz.secondaryState;
			if (c2 == 1 || c2 == 2 || m == 1 || m == 2) {
				itemCnv[index++] = 2;
			}
		}

		int m = this.gameData.gameMode;
		if (m != 1 && m != 0) {
			itemCnv[index++] = 3;
		}

		// The list holds at most 1 + 3 + 1 + 1 = 6 ids, so index stays below 10 and fits
		// choiceCache. The returned array is shared per length and is overwritten by the next call
		// that yields the same length, so callers must not keep it.
		if (choiceCache[index] == null) {
			choiceCache[index] = new int[index];
		}

		System.arraycopy(itemCnv, 0, choiceCache[index], 0, index);
		return choiceCache[index];
	}

	private int[][] drawMenuLayers() {
		int header = 1;
		int[][] indices;
		// The layers are redrawn only when fieldDepth or lastScrollPos has changed since the last
		// draw; otherwise null is returned.
		if (this.effectTimer == this.fieldDepth && this.lastZ == this.lastScrollPos) {
			indices = null;
		} else {
			Graphics g = this.uiManager.getGraphics(this.gameData.mainLayer);
			int dx = cameraX;
			int dy = this.fieldDepth;
			int top = hudHeight;
			int left = this.lastScrollPos;
			int right = screenWidth;
			int baseline = screenWidth;
			int gx = this.gameData.saveData.intValues[8] != 1 ? 0 : header;
			indices = this.layerCells;
			int color = colorGreen;
			if (gx != 0) {
				int highlight = colorMagenta;
			}

			// The 240 px tall layers are centred vertically on the screen.
			this.gameData.backLayer.draw(g, 0.0F, (this.spriteLoader.getScreenHeight() - 240) / 2 + 0, 0);
			this.gameData.frontLayer.draw(g, 0.0F, (this.spriteLoader.getScreenHeight() - 240) / 2 + 0, 0);
			this.effectTimer = this.fieldDepth;
			this.lastZ = this.lastScrollPos;
		}

		return indices;
	}

	private int getChoice() {
		int[] choices = this.getChoices();
		// The saved cursor is clamped again because the list can shrink between frames, for
		// example when a magazine's status changes.
		return choices[Game.clamp(this.gameData.saveData.intValues[26], 0, choices.length - 1)];
	}

}
