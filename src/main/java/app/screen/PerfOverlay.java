/*
 * Draws a strip of runtime stats each frame: frames per second, free heap in KiB,
 * UrlConfig.screenType and the static drawCount and updateCount2 counters. update caches the
 * Runtime and the screen size and sets mode 1. render resets the shared cursor and calls drawStat
 * once per stat, and each call moves the cursor on. A key press cycles the mode and flips
 * UrlConfig.verbose. Screens taller than 240 px get a horizontal row with backing boxes, and
 * shorter screens get a vertical column with only FPS, drw and upd.
 */
package app.screen;

import java.io.IOException;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.urls.UrlConfig;

public final class PerfOverlay extends BaseScene {
	protected PerfOverlay() {
		super(0);
	}

	// Draws one stat either as a label (first frames / mode 2) or as its value, then advances the cursor.
	private void drawStat(Graphics g, long value, int cursor[], int w, int color, String label) {
		// Must match the showHighPerfStats test in render so that the layout direction agrees with
		// where render placed the cursor.
		boolean showColor = screenHeight > 240;

		if (showColor) {
			g.setColor(color);
			g.fillRect(-1 + cursor[0], 3 + cursor[1], -1 + (2 + w), 13.0F);
		}
		// Labels stay up for the first 40 rendered frames of this instance and for as long as mode
		// is 2; after that, mode 1 shows the numbers instead.
		if ((mode == 2) || (frameCount < 40)) {
			g.setColor(Graphics.rgb(0, 0, 0));
			g.drawString(label, w / 2 + cursor[0], cursor[1] + 10, 34);
		} else {
			int tx = cursor[0];
			int ty = cursor[1];
			// Without a loaded image 28, the value is drawn as plain text instead of with the
			// number sprite.
			if (gameData.sprites == null || gameData.sprites.images == null || gameData.sprites.images[28] == null) {
				g.setColor(Graphics.rgb(0, 0, 0));
				g.drawString(String.valueOf(value), tx + w, ty + 10, 36);
			} else {
				this.gameData.drawNumber(g, 28, value, tx + w - 1, ty + 10, 0, 36);
			}
		}
		if (showColor) {
			// The cursor is shared and changed in place, so the next stat lands after this one;
			// for example, FPS at x=2 with w=21 moves x to 28.
			cursor[0] += w + 5;
		} else {
			cursor[1] += 12;
		}
	}

	@Override
	public final boolean update() throws IOException {
		super.update();
		runtime = Runtime.getRuntime();
		IApplication app = IApplication.getInstance();
		screenWidth = app.getScreenWidth();
		screenHeight = app.getScreenHeight();
		mode = 1;
		return true;
	}

	@Override
	public final boolean execute() throws IOException, InterruptedException {
		super.execute();
		return true;
	}

	@Override
	public final void render(Graphics g) {
		super.render(g);
		// the debug key cycles the overlay mode and toggles the verbose flag
		if (uiManager.isKeyPressed(8388608)) {
			// The mode goes 1, 2, 0, 1 and so on: mode 0 hides all stats and mode 2 keeps the
			// labels up.
			mode = ((1 + mode) % 3);
			UrlConfig.verbose = (!UrlConfig.verbose);
		}
		frameCount += 1;
		// Both coordinates must be reset here because drawStat advanced them during the previous
		// frame.
		int cursor[] = bounds;
		cursor[0] = 2;
		cursor[1] = 240;
		boolean showHighPerfStats = screenHeight > 240;
		if (!showHighPerfStats) {
			cursor[1] = 24;
		}
		int micCount = UrlConfig.screenType;
		int imageCount = UrlConfig.screenSize;
		int seIds = UrlConfig.styleId;
		int stageX = UrlConfig.userId;
		int stageY = UrlConfig.pageId;
		if (showHighPerfStats) {
			g.setColor(255, 255, 255);
			if (mode == 0) {
				g.setColor(0, 0, 0);
			}
			// Mode 0 leaves only this band, filled black; the other modes fill it white behind the
			// stats.
			g.fillRect(0.0F, cursor[1], 240.0F, 20.0F);
		}
		if (mode != 0) {
			drawStat(g, GameLoop.acquireLock().getFps(), cursor, 21, Graphics.rgb(0, 0, 0), "FPS");
			if (showHighPerfStats) {
				// Integer division gives KiB; for example, 524288 free bytes shows 512.
				drawStat(g, runtime.freeMemory() / 1024L, cursor, 42, Graphics.rgb(0, 0, 0), "HEAP");
			}
			if (showHighPerfStats) {
				drawStat(g, micCount, cursor, 28,
						Graphics.rgb(0, 0, 255), "icnt");
			}
			drawStat(g, drawCount, cursor, 21, Graphics.rgb(0, 255, 255), "drw");
			drawStat(g, updateCount2, cursor, 21,
					Graphics.rgb(128, 128, 128), "upd");
		}
	}

	@Override
	public final boolean isReady() {
		super.isReady();
		return true;
	}

	/**
	 * Static counters shown as upd and drw; nothing in this class changes them.
	 */
	public static long updateCount2 = 0L;
	public static long drawCount = 0L;

	private Runtime runtime;
	private int[] bounds = new int[2];
	private int screenWidth;

	private int screenHeight;
	private int mode;
	private int frameCount;
}
