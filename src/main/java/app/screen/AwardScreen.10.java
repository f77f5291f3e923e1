package app.screen;

import app.game.Entity;

import app.Game;
import app.region.LayoutSolver;

import map.Magazine;

import app.viewer.InputHandler;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.anim.Interpolator;
import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.resource.PaletteFactory;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ImageSet;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.util.BitUtil;

import net.pelratra.android.magazine_enL.Main;

public final class AwardScreen extends BaseScene implements Runnable {
	public static int cameraX = 0;
	public static int hudHeight = 24;
	public static int screenWidth = 240;
	public static int viewHeight = 240 - AwardScreen.hudHeight - 44;
	public static int[] selectedCell = new int[2];

	public int cachedSlot;
	public int cachedCount0;
	public int cachedCount1;
	public int cachedCount2;
	public int flashTimer;
	public long lastTickTime;

	public int cursorStartX;
	public int cursorEndX;
	public int cursorStartY;
	public int cursorEndY;

	public boolean isPaused;
	public boolean refreshRequested;
	public boolean introPlaying;
	public int focusIndex;
	public boolean alertShown;
	public boolean battleOver;
	public String title2;
	public InputHandler input;

	private MenuScreen animator;
	private int actionTimer;
	private int mapHeight;
	private int phase;
	private boolean initialized;
	private int[] pendingCost;
	private int lastScrollTarget;
	private int lastScrollPos;
	private int animStep;
	private int animState; // -1: none, 1: fade in, 2: fade out
	private int nextState;

	public boolean autoPlay;
	public boolean isPaired;
	public boolean enabled;
	public int mode2;

	private int cachedIndex;
	private Thread loaderThread;
	private Vector effects;
	private Magazine activeList;
	private int countdown2;
	private int alertLevel;

	public int frame;
	public int healthPoints;
	public int bonusCount;
	public int deadline;
	public int crowd;
	public int idleTicks;
	public int cursorFrame;
	public int bonusCount2;
	public int budget;
	public int fieldHeight;
	public int originX;
	public int lastZ;
	public int avgValue = 0;
	public int dropCount = 0;
	public int[] cursorPos = new int[2];

	@Override
	public final void render(Graphics g) {
		super.render(g);

		screenWidth = spriteLoader.getWidth() - cameraX;
		viewHeight = spriteLoader.getHeight() - hudHeight;
		mapHeight = 2;
		phase = 0;
		int z = screenWidth / 4 + 28;
		if (z != lastZ) {
			lastZ = z;
		}

		if (gameData.lastViewId != gameData.getViewId()) {
			gameData.updateView();
			resetBounds();
		}

		try {
			render2(g);
		} catch (Exception e) {
			throw e;
		}

		if (animState != -1) {
			int alpha;
			if (animState == 1) {
				// The overlay fades over 20 steps, from clear to black when animState is 1 and
				// from black to clear when it is 2.
				alpha = Interpolator.interpolate(0, 255, 20, animStep, 0);
			} else {
				alpha = Interpolator.interpolate(255, 0, 20, animStep, 0);
			}
			if (alpha != 0) {
				g.setBlend(1, alpha, 255 - alpha);
				g.setRgb(0, 0, 0);
				g.fillRect(0, 0, spriteLoader.getWidth(), spriteLoader.getHeight());
				// Blending is put back to opaque after each overlay, so later drawing is not
				// tinted.
				g.setBlend(0, 0xff, 0);
			}
		}

		int LIMIT = 20;
		// Mode 6 fades in over 20 frames, holds black while actionTimer is 20 to 39, then fades
		// out over 20 more.
		if (mode2 == 6) {
			int alpha;
			if (actionTimer < LIMIT) {

				alpha = Interpolator.interpolate(0, 255, LIMIT, actionTimer, 0);
			} else if (actionTimer < 40) {
				alpha = 255;
			} else {
				alpha = Interpolator.interpolate(255, 0, LIMIT, actionTimer - 40, 0);
			}
			g.setBlend(1, alpha, 255 - alpha);
			g.setRgb(0, 0, 0);
			g.fillRect(0, 0, spriteLoader.getWidth(), spriteLoader.getHeight());
			g.setBlend(0, 0xff, 0);
		}
		if (introPlaying) {
			int alpha;
			LIMIT = 10;
			// The intro fades in over 10 frames, holds until frame 30, then fades out by frame 40,
			// which is when execute ends the intro.
			if (focusIndex < LIMIT) {
				alpha = Interpolator.interpolate(0, 255, LIMIT, focusIndex, 0);
			} else if (focusIndex >= 30) {
				alpha = Interpolator.interpolate(255, 0, LIMIT, focusIndex - 30, 0);
			} else {
				alpha = 255;
			}
			if (alpha != 0) {
				g.setBlend(1, alpha, 255 - alpha);
				g.setRgb(0, 0, 0);
				g.fillRect(0, 0, spriteLoader.getWidth(), spriteLoader.getHeight());
				g.setBlend(0, 0xff, 0);
			}
		}

		// mapHeight and phase only record how far this frame got, and toString reports them.
		mapHeight = -1;
	}

	@Override
	public final boolean update() throws IOException {
		super.update();

		if (!initialized) {
			// When progress flag 20 is set, every available entity outside group 0 gets tryUnlock,
			// both event lists are emptied, and the flag is cleared so this runs once.
			if (gameData.progress.values[20] == 1) {
				for (int b = 1; b < gameData.entities.length; b++) {
					Entity[] ues = gameData.entities[b];
					for (int u = 0; u < ues.length; u++) {
						Entity institude = ues[u];
						if (institude.isAvailable()) {
							institude.tryUnlock();
						}
					}
				}
				gameData.pendingEvents.removeAllElements();
				gameData.eventLog.removeAllElements();
				gameData.progress.values[20] = 0;
			}
			if (animator == null) {
				animator = new MenuScreen(2, 5, 25);
			}
			frame = 0;
			actionTimer = 0;
			animState = -1;
			gameData.eventLog.removeAllElements();
			cursorStartX = 100;
			cursorEndX = 120;
			cursorStartY = 100;
			cursorEndY = 120;
			application.playSound(gameData.soundTable.values[13]);

			// The 393216 setting is read and applied at once, so its stored value takes effect on
			// this screen.
			int v = readSetting(393216, 0);
			applySetting(393216, v);
		}
		deadline = Integer.MAX_VALUE;

		originX = -screenWidth / 2 + 8;
		lastZ = screenWidth / 4;
		if (gameData.tileImages != null) {
			// The old tile set is released before a new one is loaded, so only one set is held.
			// The file name comes from progress value 23.
			gameData.tileImages.release();
		}
		gameData.tileImages = new ImageSet("img" + gameData.progress.values[23] + ".inf", null);
		gameData.tileImages.setPalette(PaletteFactory.create(1, 9));

		gameData.updateView();
		initLayout();

		if (animator == null) {
			animator = new MenuScreen(2, 5, 25);
		}
		setState(0);
		frame = 0;
		healthPoints = 0;
		// The budget is 100 times the speed index, and selectSpeed keeps this rule.
		budget = gameData.progress.values[26] * 100;
		bonusCount = 0;
		crowd = 0;
		actionTimer = 0;
		cursorFrame = 0;
		cursorPos[0] = originX + 120;
		cursorPos[1] = lastZ + 120;
		gameData.eventLog.removeAllElements();
		LayoutSolver.enable();

		introPlaying = false;
		focusIndex = 0;
		countdown2 = 0;

		alertLevel = 0;

		effects = new Vector();
		crowd = 0;
		idleTicks = 0;
		avgValue = 0;
		dropCount = 0;
		cursorFrame = 0;
		pendingCost = null;
		fieldHeight = 0;
		introPlaying = false;
		focusIndex = 0;

		alertShown = false;
		battleOver = false;
		activeList = null;
		bonusCount2 = 0;

		input = InputHandler.current();
		autoPlay = false;
		isPaired = false;
		return true;
	}

	@Override
	public final boolean isAllowed(GestureEvent gestureEvent) {
		return true;
	}

	public final void selectSpeed(int choice) {
		int[] choices = getChoices();
		for (int b = 0; b < choices.length; b++) {
			if (choices[b] == choice) {
				// The speed stored is the position of the choice in the list, not the choice
				// itself. If the choice is not in the list, nothing changes.
				gameData.progress.values[26] = b;
				budget = gameData.progress.values[26] * 100;
				break;
			}
		}
	}

	@Override
	public final void applySetting(int valueType, int settingValue) {
		// the upper bits select the setting
		valueType &= ~0xffff;
		switch (valueType) {
		case 262144: {
			gameData.progress.values[26] = settingValue;
			break;
		}
		case 983040: {
			// There is no break on purpose, so a 983040 setting stores the height and also updates
			// selectedCell from the same value.
			fieldHeight = settingValue;
			// no break
		}
		case 786432: {
			// Cases 983040 and 786432 both land here: the short is split into two bytes, giving
			// the column and row of the selected cell.
			selectedCell[0] = BitUtil.toByteArray((short) settingValue)[0];
			selectedCell[1] = BitUtil.toByteArray((short) settingValue)[1];
			break;
		}
		case 917504: {
			this.enabled = settingValue == 1;
			break;
		}
		default:
			super.applySetting(valueType, settingValue);
			break;
		}
	}

	@Override
	public final boolean execute() throws IOException, InterruptedException {
		boolean result = true;
		super.execute();

		mapHeight = 1;
		phase = 0;
		if (pendingRequest != null && pendingRequest.code == 100) {
			try {
				loop.stop();
				String pkg = IApplication.getInstance().getPackageName();
				// The last character of the package name is dropped before the store link is
				// built. An empty name would make substring throw.
				pkg = pkg.substring(0, pkg.length() - 1);
				ScreenManager.openUrl("market://details?id=" + pkg);
			} finally {
				pendingRequest = null;
			}
		} else {
			phase = 2000;
			// At 10 frames per second or fewer, every pass runs twice as many ticks to keep game
			// time moving at the same rate.
			int speed = loop.getFrameRate() <= 10 ? 2 : 1;
			phase = 2002;

			int steps = 5;
			if (gameData.status != 0 && gameData.status != 1) {
				steps = 6;
			}
			if (gameData.currentEvent != null && (gameData.currentEvent.type == 1 || gameData.currentEvent.type == 4 || gameData.currentEvent.type == 3)) {
				steps = 6;
			}

			// Only the first three magazines count. A type 5 among them raises the step count to
			// 7, over any 6 set above.
			for (int b = 0; b < gameData.magazines.size(); b++) {
				if (b < 3) {
					Magazine buildingTemp = (Magazine) gameData.magazines.elementAt(b);
					if (buildingTemp.type == 5) {
						steps = 7;
					}
				}
			}
			if (mode2 == 5) {
				if (gameData.network.slots[2].getState() != 2) {
					gameData.advance(3);
				}
			} else {
				gameData.advance(steps);
			}

			phase = 2003;
			int times = gameData.progress.values[9] == 1 ? 2 : 1;
			if (mode2 != 0) {
				times = 1;
			}
			if (autoPlay && uiManager.isKeyDown(1048576)) {
				times = 3;
			}

			phase = 2006;
			// The pause flag is read once and cleared at once, so a pause limits only this one
			// frame to a single tick.
			final boolean paused = isPaused;
			isPaused = false;

			if (paused) {
				times = 1;
			}

			phase = 2017;
			if (Game.checkFlag(8)) {
				mapHeight = -1;
				result = startMenu(animator);
			} else if (Game.checkFlag(7)) {
				mapHeight = -1;
				result = startMenu(new MenuScreen(13));
			} else {
				phase = 2020;
				if (animState == -1) {
					if (introPlaying) {
						if (focusIndex == 0) {
							playEffect(Game.soundIds[0], Game.soundIds[0]);
						}
						// The intro holds for 40 frames. The sound plays on the first frame only,
						// then the normal ticks start once the count is done.
						if (++focusIndex < 40) {
							return result;
						}
						introPlaying = false;
						playSlotSound(mode2);
					}
					for (int b = 0; b < times * speed; b++) {
						// Ticking stops early when the game refuses to advance, so a frame may run
						// fewer than times * speed ticks.
						if (!Game.canAdvance(this)) {
							break;
						}
						tick(b);
					}
					frame = (frame + 1) % Integer.MAX_VALUE;
					if (refreshRequested) {
						gameData.refresh(true);
						refreshRequested = false;
					}
					mapHeight = -1;
					return result;
				}
				// A fade lasts 20 steps. When fade-in ends, the state switches under full black
				// and the fade-out starts. When fade-out ends, false is returned.
				if (++animStep > 20) {
					animStep = 0;
					if (animState == 1) {
						animState = 2;
						setState(nextState);
						nextState = -1;
					} else {
						animState = -1;
						playSlotSound(mode2);
						result = false;
					}
				}
			}
		}
		return result;
	}

	public final void setPhase(int count) {
		countdown2 = count;
	}

	@Override
	public final boolean isReady() {
		super.isReady();
		gameData.release();
		gameData.messages.removeAllElements();
		return true;
	}

	public final void resetBounds() {
		// Integer.MAX_VALUE cannot equal a real scroll position, so the next scroll check always
		// counts as a change.
		lastScrollPos = Integer.MAX_VALUE;
		lastScrollTarget = Integer.MAX_VALUE;
	}

	public final void initLayout() {
		if (gameData.backBuffer != null) {
			// The old buffer's graphics are disposed before the buffer is released, and only then
			// is a buffer made at the current screen size.
			gameData.backGraphics.dispose();
			gameData.backBuffer.release();
		}
		gameData.backBuffer = Image.create(spriteLoader.getWidth(), spriteLoader.getHeight());
		gameData.backGraphics = gameData.backBuffer.getGraphics();
		// -1 marks every cached value as unset, so the next draw refreshes all of them.
		int a = -1;
		cachedCount0 = a;
		cachedCount1 = a;
		lastTickTime = a;
		cachedCount2 = a;
		flashTimer = a;
		cachedSlot = a;
		cachedIndex = a;

		Graphics g = gameData.backGraphics;
		int backColor = 0;
		g.setColor(Graphics.rgb(backColor, backColor, backColor));
		g.fillRect(0, 0, gameData.backBuffer.getWidth(), gameData.backBuffer.getHeight());
		resetBounds();
	}

	public final void markPhaseReady() {
		countdown2 = 1;
	}

	@Override
	public final void run() {
		try {
			// The loop polls until the loop ends, the mode leaves 5, or a request appears. It
			// advances 3 steps once slot 2 leaves state 2.
			while (loop.poll(this) != -1 && mode2 == 5 && Main.getActiveRequest() == null) {
				if (gameData.network.slots[2].getState() != 2) {
					gameData.advance(3);
					return;
				}
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
		} finally {
			// The thread reference is cleared on every exit, including an interrupt.
			loaderThread = null;
		}
	}

	@Override
	public final String toString() {
		return "GameForm:" + mode2 + "," + mapHeight + "," + phase;
	}
}
