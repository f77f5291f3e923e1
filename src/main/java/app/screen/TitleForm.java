/*
 * Runs the title screen: an intro animation, a two-entry start menu (mode 0) and a two-slot save
 * picker (mode 1), all driven by fields shared between update(), execute() and render(). update()
 * resets every animation and menu field, loads the UI sprite set if it is absent, applies the
 * saved volumes, rebuilds the students and starts the watcher thread. After that, each execute()
 * advances timers, reads input according to mode and returns whether the frame changed; render()
 * draws layers from the same fields. isReady() releases the UI sprite set, so the next update()
 * loads it again. run() is a background loop that moves gameData between stage 1 and stage 0 as
 * the application leaves and returns to the foreground.
 */
package app.screen;

import java.io.IOException;

import app.Game;
import app.MathUtils;
import app.game.Student;
import ralrarex.android.anim.Tween;
import ralrarex.android.data.PaletteFactory;
import ralrarex.android.math.trig.Trig;
import ralrarex.android.gesture.RegionStyle;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.TextTable;
import ralrarex.android.util.StringUtil;
import ralrarex.urls.UrlConfig;
import app.viewer.InputHandler;

public final class TitleForm extends BaseScene implements Runnable {
	/** モード選択リスト */
	private static final int[][] modeTable = new int[][] { { 11, 2 }, { 0, 3 }, };
	/**
	 * Drives the blink and wobble timings in render, such as frameCount / 10 % 2 and frameCount %
	 * 20 / 5.
	 */
	int frameCount = 0;
	
	/**
	 * show() runs before mode is stored, so a mode without a row throws
	 * ArrayIndexOutOfBoundsException before the field changes.
	 */
	private void setMode(int mode) {
		int[] labels = modeTable[mode];
		if (labels !=  null) show(Game.labels[labels[0]], Game.labels[labels[1]]);
		this.mode = mode;
	}
	int pauseLimit = 60;
	int holdLimit = 60;

	/**
	 * mode is 0 for the start menu and 1 for the slot picker; selected is 0 or 1 and picks between
	 * the two start-menu labels.
	 */
	private int mode, selected;
	/**
	 * slot is 0 or 1, one of the two save slots, and is seeded from saveData.ints[10] in update().
	 */
	private int slot, lastSlot, stage;

	/** ボタンの領域を取得 */
	private int[] layoutButton(Font f, Graphics g, String s, int y, boolean caret, boolean draw) {
		// Text is centred at x 126, and frameSnapshot is passed so the caret follows the last
		// execute() frame; the returned int[] is used as x, y, width and height of a hit region.
		return gameData.layoutText(f, g, s, 126, y, 2, caret, 1, draw, this, frameSnapshot);
	}

	/**
	 * dialog.mode must be set before chaining, because execute() starts the game for this slot
	 * once dialog.lastResult becomes 1.
	 */
	private void openSlotDialog() {
		dialog.mode = slot;
		chainTo(dialog);
	}
	private void loadSaveData() {
		// Column 0 reads ints[8 + slot] and column 1 reads ints[6 + slot], where -1 marks an empty
		// entry; for example, slot 1 in column 0 reads ints[9].
		int value = gameData.saveData.ints[(cursorColumn == 0 ? 8 : 6) + slot];
		if (value != -1) {
			try {
				show("", "");
				InputHandler.reset();
				// The second argument tells startGame whether this is the column-0 entry.
				gameData.startGame(slot, cursorColumn == 0);
				gameData.awardScreen = new AwardScreen();
				loop.push(gameData.awardScreen);
			} catch (Exception e) {
				gameData.currentScene = null;
				loop.insert(null, MenuScreen.create(TextTable.get("ロードに失敗しました")));
			}
		} else {
			loop.insert(null, MenuScreen.create(TextTable.get("セーブデータがありません")));
		}
	}
	public TitleForm() {
		super(1);
	}
	@Override
	public final int readSetting(int id, int defaultValue) {
		// Only the high 16 bits select the field, and the low bits are also stripped before the
		// call reaches super; 131072 equals 2 << 16, the same high half as the slot-row region ids
		// built in render.
		switch (id & 0xffff0000) {
			case 131072: return cursorColumn;
			case 196608: return selected;
			default:
				return super.readSetting(id & 0xffff0000, defaultValue);
		}
	}
	@Override
	public final void applySetting(int id, int value) {
		// Mirrors readSetting: 131072 writes cursorColumn and 196608 writes selected.
		switch (id & 0xffff0000) {
			case 131072: cursorColumn = value; break;
			case 196608: selected = value; break;
			default:
				super.applySetting(id & 0xffff0000, value);
		}
	}
	@Override
	public final boolean update() throws IOException {
		super.update();
		InputHandler.setBackground(Graphics.rgb(255, 255, 255));
		if (gameData.uiSheet == null) {
			gameData.uiSheet = new SpriteSet();
			// Loaded only when null; isReady() releases it and sets it to null, so each update()
			// after isReady() reloads it.
			gameData.uiSheet.load(PaletteFactory.create(1, 17));
		}
		setMode(0);
		selected = 0;
		slot = gameData.saveData.ints[10];
		lastSlot = gameData.saveData.ints[10];
		cursorColumn = 1;
		SoundPlayer snd = SoundPlayer.getInstance();
		// Saved levels are multiplied by 51 to give the channel volume, so level 2 gives 102;
		// level 0 also mutes the channel.
		snd.setVolume(0, gameData.saveData.ints[3] * 51);
		snd.setMute(0, gameData.saveData.ints[3] == 0);
		snd.setVolume(1, gameData.saveData.ints[4] * 51);
		snd.setMute(1, gameData.saveData.ints[4] == 0);
		holdFrames = 0;
		gameData.students = new Student[gameData.studentDefs.length];
		// Builds one Student per definition, indexed the same as studentDefs.
		for (int i = 0; i < gameData.studentDefs.length; i++) gameData.students[i] = new Student(i, gameData.studentDefs[i]);
		gameData.students = (Student[])Game.copyArray(gameData.students, 0);
		stage = 0;
		// slide starts at -120 and is eased toward 0 in execute(); panelX therefore starts at -120
		// + 88 = -32.
		slide = -120f;
		panelX = (int)slide +88;
		spriteOffsetY = 218f;
		introState = 0;
		stageIntroTimer = 0;
		stateFrames = 0;
		// ghostProgress counts down from 190 in execute() and is pinned at 103.
		ghostProgress = 190;
		animationDir = 0;
		pendingStart = false;
		showIntro = true;
		showBanner = true;
		// The timer starts at -95 and counts up on every frame while it is negative, then only on
		// frames where canProceed() holds; at 114 the menu and banner hide.
		introTimer = -95;
		introFrame = 0;
		bannerY = -140;
		// The bonus sprite appears only when ints[12] is 1 and randomInt(3) returns 0.
		if (gameData.saveData.ints[12] == 1 && MathUtils.randomInt(3) == 0) showBonus = true;
		bonusX = -400;
		
		// The new-game dialog: labels2 holds the two default strings that execute() later passes
		// to startGame.
		dialog = new MenuScreen((1 << 0) | (1 << 2) | (1 << 5));
		dialog.labels2 = new String[] { TextTable.get("ほがらかタウン"), TextTable.get("ほがらかWEEK!") };
	
		gameData.clips[0].setMode(0);
		gameData.setStage(0);
		// Only one watcher thread runs; run() sets worker to null when it ends, so a later
		// update() can start another.
		if (worker == null) {
			worker = new Thread(this);
			worker.start();
		}
		IApplication app = IApplication.getInstance();
		// Wide mode is on unless both sides exceed 480; for example, 800x480 gives true because
		// the height is not above 480.
		InputHandler.setWideMode(app.getWidth() > 480 && app.getHeight() > 480 ? false : true);
		int ori = app.getWindowManager().getDefaultDisplay().getRotation();
		// When the window is wider than tall, the rotation moves one quarter step; for example,
		// rotation 3 becomes (3 + 1) % 4 = 0 before it is stored in ints[13].
		if (app.getWidth() > app.getHeight()) ori = (ori + 1) % 4;
		gameData.saveData.ints[13] = ori;
		return true;
	}
	
	@Override
	public final boolean execute() throws IOException, InterruptedException {
		super.execute();
		frameCount++;
		frameCount %= Integer.MAX_VALUE;
		// Copied for layoutButton, which is called from render.
		frameSnapshot = frameCount;
		// Above -20, slide moves by -slide / 20 clamped to [0.25, 1], otherwise by 1; for example,
		// -120 becomes -119, -10 becomes -9.5 and -2 becomes -1.75, and the sum then passes
		// through Game.clamp with 0f.
		slide = Game.clamp((-20f <= slide ? Game.clamp((0 - slide) / 20f, 0.25f, 1f) : 1f) + slide, 0f);
		// Once started, stateFrames cycles 1 to 39 and wraps to 0, which stops it; render turns
		// this into a 0-10-0 pixel nudge.
		if (stateFrames != 0) stateFrames = (stateFrames + 1) % 40;
		stageIntroTimer++;
		// State 0 moves panelX by 1 per frame from -32 to 120, which takes 152 frames. State 1
		// holds for 15 frames and starts stateFrames at 5. State 2 runs 13 frames, moving the
		// sprite 6.5 right and 6.5 up. State 3 moves right for 30 frames and then sets -1, after
		// which render draws no character.
		if (introState == 0) {
			// スライドイン中
			panelX += 1;
			if (panelX >= 120) {
				panelX = 120;
				stageIntroTimer = 0;
				introState = 1;
			}
		} else if (introState == 1) {
			// 停止中
			if (stageIntroTimer == 5) {
				stateFrames = 1;
			}
			if (stageIntroTimer == 15) {
				introState = 2;
				stageIntroTimer = 0;
			}
		} else if (introState == 2) {
			// 上昇中
			panelX += 0.5f;
			spriteOffsetY += -0.5f;
			if (stageIntroTimer == 13) {
				introState = 3;
				stageIntroTimer = 0;
			}
		} else if (introState == 3) {
			panelX += 1f;
			if (stageIntroTimer >= 30) {
				introState = -1;
			}
		}
		// Moves 10 per frame, passed through Game.wrap with 1000.
		if (showBonus) bonusX = Game.wrap(bonusX + 10, 1000);
		// The value drops by 2 while it is at least 113 (190 down to 112), then by 1; once it
		// would go below 103 it is pinned there, and animationDir then rises every frame, driving
		// the sine bob in render.
		ghostProgress -= (ghostProgress >= 113 ? 2f : 1f);
		if (ghostProgress < 103) {
			ghostProgress = 103;
			animationDir++;
		}
		// The banner waits 37 frames, then tweens from -140 to -70 over 40 frames and from -70 to
		// 0 over 40 more. It then jumps introFrame to 1000, after which bannerY bobs by up to 4
		// pixels around 0.
		introFrame++;
		if (introFrame >= 1000) {
			int n = introFrame - 1000;
			bannerY = 0;
			if (n > 0) {
				bannerY += MathUtils.round(Trig.sin(n * 4) * 4.0F);
			}
		} else if (37 <= introFrame) {
			int D1 = 2 * 20;
			int D2 = 2 * 20;
			int n = introFrame - 37;
			if (n < D1) {
				bannerY = Tween.interpolate(-140, -70, D1, n, -80);
			} else {
				bannerY = Tween.interpolate(-70, 0, D2, n - D1, 80);
			}
			if (n >= D1 + D2) {
				bannerY = 0;
				introFrame = 1000;
			}
		}
		// lastResult is reset first so the start runs once; the students are re-parsed from their
		// definitions, skipping null entries, before the game starts with the two dialog strings.
		if (dialog.lastResult == 1) {
			dialog.lastResult = -1;
			try {
				for (int i = 0; i < gameData.studentDefs.length; i++) {
					if (gameData.studentDefs[i] == null) continue;
					gameData.students[i].parse(gameData.studentDefs[i]);
				}
				gameData.startGame(slot, dialog.labels2[0], dialog.labels2[1]);
			} catch (Exception e) {
				gameData.currentScene = null;
				gameData.currentScene = null;
				return chainTo(MenuScreen.create(TextTable.get("ゲーム開始に失敗しました")));
			}
			gameData.awardScreen = new AwardScreen();
			return loop.push(gameData.awardScreen);
		}
		
		boolean changed = true;
		int prevHold = holdFrames;
		// Holding input 2048 for 81 consecutive frames while canProceed() holds opens the save
		// transfer form; any frame without it restarts the count.
		if (canProceed() && InputHandler.isHeld(2048)) {
			holdFrames++;
			if (holdFrames > 80) {
				return chainTo(new SaveTransferForm());
			}
		} else holdFrames = 0;
		if (showIntro && (introTimer < 0 || canProceed())) introTimer++;
		if (showIntro && introTimer >= 114) {
			showIntro = false;
			showBanner = false;
		}
		if (mode == 0) {
			gameData.iconSheet.animations[3].advance();
			// Handles the quit confirmation from an earlier frame: selected 0 with result 0
			// cancels the screen, and selected 1 with result 0 opens the home URL. The reference
			// is cleared either way.
			if (pendingConfirm != null) {
				if (pendingConfirm.selected == 0 && pendingConfirm.lastResult == 0) {
					pendingConfirm = null;
					return cancel();
				}
				if (pendingConfirm.selected == 1 && pendingConfirm.lastResult == 0) {
					pendingConfirm = null;
					ScreenManager.open(UrlConfig.homeUrl);
				}
				pendingConfirm = null;
			}
			if (Game.isCommand(2)) {
				pendingConfirm = MenuScreen.createWithTexts(TextTable.get("ゲームを終了します"), TextTable.get("はい\tいいえ"));
				pendingConfirm.selected = 0;
				changed = loop.insert(null, pendingConfirm);
			} else if (Game.isCommand(11)) {
				ScreenManager.open(UrlConfig.homeUrl);
			} else {
				// While the menu is hidden, input 1048576 shows it again and restarts its hide
				// timer.
				if (!showIntro && !showBanner && InputHandler.isPressed(1048576)) {
					showIntro = true;
					showBanner = true;
					introTimer = 0;
				}
				if (canProceed()) {
					// skipped is whether the menu is showing when this check runs; if it is not,
					// any input only wakes the menu and is consumed, so it cannot also pick an
					// entry.
					boolean skipped = showIntro;
					if (InputHandler.getState() != 0) {
						showIntro = true;
						showBanner = true;
						introTimer = 0;
						pendingStart = true;
						if (!skipped) {
							InputHandler.consume();
							return true;
						}
					}
					if (InputHandler.wasReleased(131072)) {
						// With two entries, (selected - 1 + 2) % 2 and (selected + 1 + 2) % 2 both
						// toggle between 0 and 1.
						selected = (selected - 1 + 2) % 2;
					}
					if (InputHandler.wasReleased(524288)) {
						selected = (selected + 1 + 2) % 2;
					}
					if (InputHandler.isPressed(1048576)) {
						if (selected == 0) {
							setMode(1);
						} else if (selected == 1) {
							// The store page id is the package name with its last character
							// dropped.
							String uri = IApplication.getInstance().getPackageName();
							ScreenManager.open("market://details?id=" + uri.substring(0, uri.length() - 1));
						}
					}
				}
			}
		} else if (mode == 1) {
			gameData.iconSheet.animations[3].advance();
			if (canProceed()) {
				// Inputs 65536 and 262144 toggle slot between 0 and 1; inputs 131072 and 524288
				// toggle cursorColumn between 0 and 1.
				if (InputHandler.wasReleased(65536)) {
					slot = (slot - 1 + 2) % 2;
				}
				if (InputHandler.wasReleased(262144)) {
					slot = (slot + 1 + 2) % 2;
				}
				if (InputHandler.wasReleased(131072)) {
					cursorColumn = (cursorColumn - 1 + 2) % 2;
				}
				if (InputHandler.wasReleased(524288)) {
					cursorColumn = (cursorColumn + 1 + 2) % 2;
				}
			}
			// Result 0 loads and result 1 opens the new-game dialog. Result 2 deletes: the entry
			// is set to -1, saved with any failure ignored, and its byte store, index (3 or 1) +
			// slot, is emptied. For example, column 1 in slot 0 clears ints[6] and store 1.
			if (pendingConfirm != null) {
				if (pendingConfirm.lastResult == 0) {
					loadSaveData();
				} else if (pendingConfirm.lastResult == 1) {
					openSlotDialog();
				} else if (pendingConfirm.lastResult == 2) {
					gameData.saveData.ints[(cursorColumn == 0 ? 8 : 6) + slot] = -1;
					try {
						gameData.save();
					} catch (Exception e) {
					}
					PaletteFactory.writeBytes((cursorColumn == 0 ? 3 : 1) + slot, new byte[0]);
				}
				pendingConfirm = null;
				// A handled confirmation reports no change for this frame.
				changed = false;
			} else if (canProceed()) {
				if (InputHandler.isPressed(1048576)) {
					// A filled column-0 entry loads at once, while a filled column-1 entry first
					// opens a menu at y = 47 * column + 105, the row spacing render uses; an empty
					// entry opens the new-game dialog.
					if (gameData.saveData.ints[(cursorColumn == 0 ? 8 : 6) + slot] != -1) {
						if (cursorColumn == 0) {
							loadSaveData();
						} else {
							pendingConfirm = new MenuScreen((1 << 3), 136, cursorColumn * 47 + 105);
							pendingConfirm.selected = slot;
							changed = chainTo(pendingConfirm);
						}
					} else {
						openSlotDialog();
						changed = false;
					}
				} else if (Game.isCommand(3)) setMode(0);
			}
		}
		return changed;
	}

	@Override
	public final boolean isReady() {
		super.isReady();
		if (gameData.uiSheet != null) gameData.uiSheet.release();
		gameData.uiSheet = null;

		return true;
	}
	
	
	@Override
	public final void render(Graphics g) {
		super.render(g);

		g.setColor(0, 0, 0);
		g.fillRect(0.0F, 0.0F, spriteLoader.getWidth(), spriteLoader.getHeight());
		g.translate((spriteLoader.getWidth() - 240) / 2, 0);
		// On screens taller than 240 the background rises by Game.clamp(310 - height, 0, 100); for
		// example, height 280 gives 30, so yo is -30.
		int yo = spriteLoader.getHeight() > 240 ? -Game.clamp(310 - spriteLoader.getHeight(), 0, 100) : 0;
		MathUtils.round(-slide * 25 / 100);
		gameData.uiSheet.draw(g, 0.0F, yo, 0, spriteLoader.getHeight() > 240 ? 1 : 0);
		// Layers shift by different fractions of slide for parallax: 75% here, 100% for layer 1
		// and 200% for layer 3. At slide -120 this gives 115, 120 and 240.
		int dx = MathUtils.round(25 - slide * 75 / 100);
		gameData.uiSheet.draw(g, dx, ghostProgress +(spriteLoader.getHeight() - 240) - MathUtils.round(Trig.sin(animationDir * 7) * 4), 7);
		int d = MathUtils.round(-slide * 100 / 100);
		gameData.uiSheet.draw(g, d, spriteLoader.getHeight(), 1, frameCount / 10 % 2);
		int panelY = spriteLoader.getHeight() - 53 + 26;
		boolean showBody = spriteOffsetY < panelY;
		int special = -1;
		int l = 0;
		int x = 0, y = 0;
		x = MathUtils.round(panelX - slide);
		y = MathUtils.round(spriteOffsetY);
		// The sprite depends on introState; after state -1, special stays -1 and no character is
		// drawn.
		if (introState == 0) special = 7;
		else if (introState == 1) special = stageIntroTimer < 4 ? 3 : 2;
		else if (introState == 2) special = 6;
		else if (introState == 3) special = 7;
		if (special != -1) l = gameData.spriteIndex(special, stageIntroTimer);
		// Before the character rises (offset 218 or more), it is drawn unclipped and then again
		// inside the 27x26 window; once risen, it is drawn only inside that window.
		boolean clipBody = spriteOffsetY < 218f;
		if (showBody && special != -1 && !clipBody) {
			gameData.drawCharacter(g, x, y + (spriteLoader.getHeight() - 240), special, l, 1);
		}
		g.setClip(d + 119, spriteLoader.getHeight() - 53, 27.0F, 26.0F);
		if (showBody && special != -1) {
			gameData.drawCharacter(g, x, y + (spriteLoader.getHeight() - 240), special, l, 1);
		}
		g.resetClip();
		// stateFrames 1 to 9 tween the offset from 0 toward 10, 10 to 29 hold it at 10, and 30 to
		// 39 tween it back to 0.
		int dx2 = stateFrames != 0 ? stateFrames < 10 ? Tween.interpolate(0, 10, 10, stateFrames, 0) : stateFrames < 30 ? 10 : Tween.interpolate(10, 0, 10, stateFrames - 30, 0) : 0;
		gameData.uiSheet.draw(g, d + 119 + dx2, panelY, 5);
		gameData.uiSheet.draw(g, d + 119 + 12, panelY, 5);
		// When the sprite is at or below panelY it is drawn above the panels, without the height
		// offset.
		if (!showBody && special != -1) {
			gameData.drawCharacter(g, x, y, special, l, 1);
		}
		gameData.uiSheet.draw(g, d, spriteLoader.getHeight(), 2);
		if (showBonus) {
			d = MathUtils.round(bonusX - slide);
			gameData.spriteSheet.draw(g, d, spriteLoader.getHeight() - 240 + 232, 44, frameCount / 3 % gameData.spriteSheet.animations[44].getFrameCount());
		}
		d = MathUtils.round(-slide * 200 / 100);
		gameData.uiSheet.draw(g, d, spriteLoader.getHeight(), 3);
		if (showBanner) gameData.uiSheet.draw(g, 120.0F, this.bannerY + 5, 4);
		// While the start menu is hidden its touch regions are cleared.
		if (mode == 0 && !showIntro) {
			int n = 5;
			int w = 18;
			InputHandler.clearRegions(n, w);
		}
		if (mode == 0 && showIntro) {
			final String[] labels = { TextTable.get("スタート"), TextTable.get("正式版へ") };
			int sx = spriteLoader.getWidth() - 75;
			int sy = spriteLoader.getHeight() - 72;
			if (mode == 0) {
				gameData.uiSheet.draw(g, sx, sy, 6, 0);
				for (int i = 0; i < labels.length; i++) {
					int tx, ty;
					tx = sx + 40;
					ty = 18 + sy + i * 30;
					if (i == selected) {
						g.setColor(0, 0, 0);
						gameData.uiSheet.drawAligned(g, tx, ty + 6, 6, 1, 34);
						g.drawString(labels[i], tx, ty, Graphics.rgb(255, 255, 0), 2);
						gameData.uiSheet.draw(g, tx - 48, ty - 3 + frameCount / 4 % 2, 6, 2);
					} else {
						g.setColor(0, 71, 157);
						g.drawString(labels[i], tx, ty, 2);
					}
					// Each label gets a hit region whose id is its index, widened by margins.
					InputHandler.addRegion(g, 0, tx - 48, ty - 10, 100, 30, i, RegionStyle.create().margins(10, 20, 20, 20));
				}
			}
		}
		// The picker is also drawn when the top task is a repeating MenuScreen of priority 4, so
		// it stays visible behind such a menu.
		if (mode == 1 && (canProceed() || (loop.getTopTask().getPriority() == 4 && ((MenuScreen)loop.getTopTask()).isRepeating()))) {
			int ox = g.getOriginX();
			int oy = g.getOriginY();
			g.translate(0, (spriteLoader.getHeight() - 240) / 2);
			gameData.drawTitledWindow(g, 198, 146, 0, TextTable.get("セーブスロット") + " " + (slot + 1) + "/2");
			if (canProceed()) {
				// The two arrow buttons step outward by 0 to 3 pixels every 20 frames.
				InputHandler.addSpriteButton(g, 34 - frameCount % 20 / 5, 54, gameData.iconSheet.images[0], 3, 16);
				InputHandler.addSpriteButton(g, 203 + frameCount % 20 / 5, 54, gameData.iconSheet.images[0], 1, 18);
			}
			g.setColor(60, 100, 200);
			gameData.drawCharacter(g, 48, 94, 7, 0, 27);
			gameData.drawNumber(g, 0, gameData.students[0].amount, 192, 94, 0);
			if (cursorColumn == 0) g.drawString(TextTable.get("中断データから再開"), 120.0F, 69.0F, 2);
			else g.drawString(TextTable.get("セーブデータを読込"), 120.0F, 69.0F, 2);
			final int height = 41;
			boolean small = isPortrait();
			y = 240 - 156;
			// Row 0 uses ints[8 + slot] and strings 6 and 8; row 1 uses ints[6 + slot] and strings
			// 2 and 4. The rows start at y 84 and 131.
			for (int j = 0; j < 2; y += 47, j++) {
				Game.drawBox(g, 29, y, 210, y + height);
				int value = gameData.saveData.ints[(j == 0 ? 8 : 6) + slot];
				// An empty row 0 is dimmed with a half-alpha black box and gets no hit region.
				if (value == -1 && j == 0) {
					gameData.iconSheet.draw(g, 39, y + 15, 41, 1);
					g.setColor(Graphics.rgb(30, 30, 30));
					g.drawString(TextTable.get("中断データなし"), 126.0F, y + 15, 2);
					g.setBlend(1, 128);
					g.setColor(0, 0, 0);
					g.fillRect(29.0F, y, 181.0F, 41.0F);
					g.resetBlend();
					if (cursorColumn == j && canProceed()) gameData.iconSheet.animations[3].draw(g, 177.0F, y + 21, gameData.iconSheet.images);
				} else if (value == -1 && j == 1) {
					// Outside portrait, the hit region is the laid-out text box; in portrait it is
					// a full-width 240x51 band around the row.
					if (!small) {
						g.setColor(Graphics.rgb(30, 30, 30));
						int[] r = layoutButton(Font.of("11,,"), g, TextTable.get("空きスロット"), y + 15, cursorColumn == j, cursorColumn == j);
						InputHandler.addRegion(g, 3, r[0], r[1], r[2], r[3], (2 << 16) | j);
					} else {
						if (cursorColumn == j) {
							g.setColor(Graphics.rgb(200, 200, 255));
							g.fillRect(29 + 56, y + 15 - 1, 82, 14);
						}
						InputHandler.addRegion(g, 3, 0, y - 5, 240, 51, (2 << 16) | j);
						g.setColor(Graphics.rgb(30, 30, 30));
						g.drawString(TextTable.get("空きスロット"), 126.0F, y + 15, 2);
						if (cursorColumn == j && canProceed()) gameData.iconSheet.animations[3].draw(g, 177.0F, y + 21, gameData.iconSheet.images);
					}
					gameData.iconSheet.draw(g, 39, y + 15, 41, 0);
				} else {
					if (!small) {
						g.setColor(Graphics.rgb(30, 30, 30));
						int[] r = layoutButton(Font.of("11,,"), g, gameData.saveData.strings[(j == 0 ? 6 : 2) + slot], y + 7, cursorColumn == j, cursorColumn == j);
						InputHandler.addRegion(g, 3, r[0], r[1], r[2], r[3], (2 << 16) | j);
					} else {
						if (cursorColumn == j) {
							g.setColor(Graphics.rgb(200, 200, 255));
							g.fillRect(29 + 50, y + 7 - 1, 40 * 2 + 14, 14);
						}
						if (cursorColumn == j && canProceed()) gameData.iconSheet.animations[3].draw(g, 177 + 4, y + 12, gameData.iconSheet.images);
						g.setColor(Graphics.rgb(30, 30, 30));
						g.drawString(Font.of("11,,"), gameData.saveData.strings[(j == 0 ? 6 : 2) + slot], 126.0F, y + 7, 2);
						InputHandler.addRegion(g, 3, 0, y - 5, 240, 51, (2 << 16) | j);
					}
					gameData.iconSheet.draw(g, 39, y + 6, 41, j == 0 ? 1 : 0);
					// The value packs zero-based year * 10000 + month * 100 + week; for example,
					// 20307 is shown as year 3, month 4, week 8.
					int year = value / 10000;
					int month = value % 10000 / 100;
					int week = value % 100;
					g.setColor(Graphics.rgb(30, 30, 30));
					g.drawString(formatLabelPadded("<0>年<1>月<2>週", StringUtil.padLeft(String.valueOf(year + 1), ' ') + "\t" + StringUtil.padLeftToWidth(String.valueOf(month + 1), 2, ' ') + "\t" + String.valueOf(week + 1)), 34.0F, y + 24);
					g.drawString(formatUnitAmount("万円", Long.parseLong(gameData.saveData.strings[(j == 0 ? 8 : 4) + slot])), 190 + 11, y + 24, 4);
				}
			}
			g.setColor(Graphics.rgb(60, 100, 200));
			// After the loop, y is 178, so the caption sits just below the second row.
			g.drawString(TextTable.get("データを選択してください"), 120.0F, y - 2, 2);
			g.translate(ox, oy);
		}
		g.setColor(Graphics.rgb(255, 255, 255));
		g.drawString(TextTable.get("Lite版"), 235.0F, 5.0F, Graphics.rgb(0, 0, 0), 4);
	}
	
	private boolean pendingStart;
	
	private int introTimer;
	public int introFrame;
	/**
	 * Static, so these two flags are shared by every TitleForm instance.
	 */
	public static boolean showIntro, showBanner;
	@Override
	public final String toString() {
		return "TitleForm:" + mode;
	}
	private Thread worker;
	@Override
	public final void run() {
		try {
			while (true) {
				// The pump loop ends when the loop has no task left (the program ends). When the
				// device pauses (the activity leaves the foreground, also during a game) while the pad
				// is not in state 2, stage 1 is set; once the program is back in the foreground, stage
				// 0 is set again and the watch goes on for the next leave.
				int r = loop.getTaskCount() - 1;
				if (r == -1) break;
				if (gameData.clips[0].getState() != 2 && !IApplication.getInstance().isInForeground()) {
					gameData.setStage(1);
					while (loop.getTaskCount() > 0 && !IApplication.getInstance().isInForeground()) Thread.sleep(1);
					gameData.setStage(0);
				}
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
		} finally {
			// Clearing worker lets the next update() start a new watcher.
			worker = null;
		}
	}
	/**
	 * Consecutive frames that input 2048 has been held.
	 */
	private int holdFrames;
	private int cursorColumn;
	/**
	 * Menu whose result is read on the following execute(); null when none is pending.
	 */
	private MenuScreen pendingConfirm;
	/**
	 * Negative offset eased toward 0; render subtracts scaled copies of it from layer positions.
	 */
	public float slide;
	public float panelX;
	public float spriteOffsetY;
	public int bannerY;
	private MenuScreen dialog;
	public int stageIntroTimer;
	public int introState;
	public int stateFrames;
	public boolean showBonus;
	public int ghostProgress;
	private int frameSnapshot;
	public int animationDir;
	public int bonusX;
}
