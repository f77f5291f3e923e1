package app.screen;

import app.Game;
import app.viewer.BottomBar;
import app.viewer.EffectManager;
import app.viewer.InputHandler;
import app.viewer.ViewerScreen;
import java.io.IOException;
import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.scene.Task;
import ralrarex.android.ui.Asset;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.DebugLog;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextTable;

/**
 * Base scene class extending Task. Provides shared panel layout, number and money formatting, and setting handling.
 */
public class BaseScene extends Task {
	protected InputHandler spriteLoader;
	protected BottomBar spriteCache;
	private int[] layoutBuffer;
	protected int updateCount;
	protected int renderCount;
	protected MenuScreen pendingRequest;
	protected int lastResult;
	protected IApplication application;
	protected Game gameData;
	protected ScreenManager uiManager;
	protected int animFrame;
	protected GameLoop loop;

	protected static String formatWithCommas(long value) {
		String str = "";
		boolean neg = value < 0L;
		String raw = String.valueOf(Math.abs(value));
		int cnt = 0;
		// Walks the digits from right to left and puts a comma before each group of three, so
		// 1234567 gives "1,234,567". Math.abs leaves Long.MIN_VALUE negative.
		for (int j = raw.length() - 1; j >= 0; --j) {
			if (cnt > 0 && cnt % 3 == 0) {
				str = "," + str;
			}
			str = raw.charAt(j) + str;
			++cnt;
		}
		if (neg) {
			str = "-" + str;
		}
		return str;
	}

	/**
	 * Creates a new BaseScene with the given identifier.
	 *
	 * @param taskId task identifier
	 */
	protected BaseScene(int taskId) {
		super(taskId);
	}

	/**
	 * Formats an amount with a unit, grouping digits with commas.
	 *
	 * @param amount the numeric amount in base units
	 * @param unit the unit text
	 * @return formatted string
	 */
	public static String formatWithUnit(long amount, String unit) {
		return formatMoney(unit, amount, true);
	}

	/**
	 * Formats an amount in ten-thousands.
	 *
	 * @param amount the amount to format
	 * @param full whether to group digits with commas
	 * @return formatted string with "K" suffix when Japanese formatting is off
	 */
	public static String formatTenThousand(long amount, boolean full) {
		return formatMoney("\u4e07", amount, full);
	}

	/**
	 * Looks up a localized text and fills its placeholder with a number.
	 *
	 * @param text the localization key
	 * @param value the replacement numeric value
	 * @return formatted text
	 */
	public static String formatLabel(String text, int value) {
		return StringUtil.replaceTags(TextTable.get(text), String.valueOf(value));
	}

	/**
	 * Formats an amount with a unit, grouping digits with commas.
	 *
	 * @param unit the unit text
	 * @param amount the numeric amount in base units
	 * @return formatted string
	 */
	public static String formatUnitAmount(String unit, long amount) {
		return formatMoney(unit, amount, true);
	}

	/**
	 * The third flag picks comma grouping; in the non-Japanese path the amount is in tenths of a
	 * thousand for 万 and in cents for 円. For example 万 with 12345 gives "$1,234.5K", and 円 with
	 * 12345 and no grouping gives "$123.45".
	 */
	private static String formatMoney(String f, long num, boolean isLessThanThousand) {
		// When Japanese formatting is on, the 万 and 円 units fall through to the plain number
		// followed by the unit.
		if (f.equals("\u4e07\u5186") || f.equals("\u4e07")) {
			if (!TextTable.isJapanese()) {
				return new StringBuilder("$")
						.append(isLessThanThousand
								? formatWithCommas(num / 10L) + "." + Math.abs(num) % 10L
								: num / 10L + "." + Math.abs(num) % 10L)
						.append("K").toString();
			}
		} else if (f.equals("\u5186")) {
			if (!TextTable.isJapanese()) {
				return new StringBuilder("$").append(isLessThanThousand
						? formatWithCommas(num / 100L) + "." + StringUtil.padLeftToWidth(String.valueOf(Math.abs(num) % 100L), 2, '0')
						: num / 100L + "." + StringUtil.padLeftToWidth(String.valueOf(Math.abs(num) % 100L), 2, '0'))
						.toString();
			}
		} else if (f.equals("\\")) {
			if (!TextTable.isJapanese()) {
				return new StringBuilder("$")
						.append(isLessThanThousand ? formatWithCommas(num) : Long.valueOf(num))
						.toString();
			}

			return new StringBuilder("\\")
					.append(isLessThanThousand ? formatWithCommas(num) : Long.valueOf(num))
					.toString();
		}

		return new StringBuilder().append(isLessThanThousand ? formatWithCommas(num) : Long.valueOf(num))
				.append(f).toString();
	}

	/**
	 * Draws a panel.
	 *
	 * @param g graphics context
	 * @param a panel width
	 * @param b panel height
	 * @param c panel text content
	 * @param d horizontal text margin
	 * @param e vertical top text margin
	 * @param f vertical bottom text margin
	 * @param mode render mode/flags
	 * @return array containing rendering metadata
	 */
	protected final int[] drawPanel(Graphics g, int a, int b, String c, int d, int e, int f, int mode) {
		return this.drawPanelCore(g, a, b, c, d, e, f, -1, mode, 0, -1);
	}

	private int[] drawPanelCore(Graphics g, int a, int b, String c, int d, int e, int f, int g2, int h, int facIdx, int facCount) {
		int a2;
		int j;
		int k;
		int m;
		int n;
		if (this.layoutBuffer == null) {
			this.layoutBuffer = new int[12];
		}
		// A page count adds " n/m" to the title; more than one page turns on both arrows (bits 1
		// and 2).
		if (facCount > 0) {
			c += " " + (facIdx + 1) + "/" + facCount;
		}
		if (facCount > 1) {
			h |= 3;
		}
		j = 0;
		// If the panel would run past the bottom of the main panel, j moves it up by the overflow.
		k = g.getOriginY() + b + 16 + 6;
		if (k > this.spriteLoader.getHeight()) {
			j = this.spriteLoader.getHeight() - k;
		}
		this.gameData.drawTitledWindow(g, a, b, j, c);
		n = Game.isActive(this) ? 1 : 0;
		if (n != 0) {
			this.animFrame++;
			this.animFrame %= Integer.MAX_VALUE;
			// animFrame % 20 / 5 gives 0..3, which makes the arrows bob by up to 3 pixels.
			m = 120 - g2 - 6 - this.animFrame % 20 / 5;
			a2 = 120 + g2 + 3 + this.animFrame % 20 / 5;
			// With no inner width given, the arrows are placed from the panel width and driven by
			// renderCount.
			if (g2 == -1) {
				m = 120 - a / 2 + 15 - this.renderCount % 20 / 5;
				a2 = 120 + a / 2 - 15 + this.renderCount % 20 / 5 - 5;
			}
			if (ralrarex.android.util.BitUtil.hasFlag(h, 1)) {
				InputHandler.addSpriteButton(g, m, (240 - b) / 2 + 7 + j, this.gameData.arrowSet.images[0], 3, 16);
			}
			if (ralrarex.android.util.BitUtil.hasFlag(h, 2)) {
				InputHandler.addSpriteButton(g, a2, (240 - b) / 2 + 7 + j, this.gameData.arrowSet.images[0], 1, 18);
			}
		}
		// Slots 0-3: frame top, right, bottom, left; 4-5: frame width, height;
		// 6-9: inner top, right, bottom, left; 10-11: inner width, height.
		this.layoutBuffer[0] = 120 - b / 2 + 16 + j;
		this.layoutBuffer[3] = 120 - a / 2;
		this.layoutBuffer[1] = this.layoutBuffer[3] + a;
		this.layoutBuffer[2] = this.layoutBuffer[0] + b - 16;
		this.layoutBuffer[4] = this.layoutBuffer[1] - this.layoutBuffer[3] + 1;
		this.layoutBuffer[5] = this.layoutBuffer[2] - this.layoutBuffer[0] + 1;
		this.layoutBuffer[9] = this.layoutBuffer[3] + d;
		this.layoutBuffer[7] = this.layoutBuffer[1] - d;
		this.layoutBuffer[6] = this.layoutBuffer[0] + e;
		this.layoutBuffer[8] = this.layoutBuffer[2] - f;
		this.layoutBuffer[10] = this.layoutBuffer[7] - this.layoutBuffer[9] + 1;
		this.layoutBuffer[11] = this.layoutBuffer[8] - this.layoutBuffer[6] + 1;
		if (ralrarex.android.util.BitUtil.hasFlag(h, 4)) {
			Game.drawBox(g, this.layoutBuffer[9], this.layoutBuffer[6], this.layoutBuffer[7], this.layoutBuffer[8]);
		}
		return this.layoutBuffer;
	}

	/**
	 * Formats a value in ten-thousands with digit grouping.
	 *
	 * @param value the numeric value in base units
	 * @return formatted string
	 */
	public static String formatTenThousandDefault(long value) {
		return formatMoney("\u4e07", value, true);
	}

	/**
	 * Formats a large number in 兆 and 億 groups of four digits.
	 *
	 * @param value the numeric value in base units
	 * @param unit the unit label to append
	 * @return formatted string
	 */
	public static String formatLargeNumber(long value, String unit) {
		String res = "";
		// Splits the value into 兆/億 and a 4-digit remainder; inner groups are zero-padded once a
		// higher group is shown. For example 123456789 gives "1兆2345億6789" followed by the unit. A
		// value of 0 still gives "0" followed by the unit.
		long majorNum = value / 100000000L;
		long restNum = value % 100000000L;
		long dangNum = restNum / 10000L;
		long jiNum = restNum % 10000L;
		if (majorNum > 0L) {
			res = majorNum + "\u5146";
		}
		if (res.length() > 0) {
			res = res + padFourDigits(dangNum) + "\u5104";
		} else if (dangNum > 0L) {
			res = res + dangNum + "\u5104";
		}
		if (res.length() > 0) {
			res = res + padFourDigits(jiNum) + unit;
		} else if (jiNum > 0L || res.length() == 0) {
			res = res + jiNum + unit;
		}
		return res;
	}

	private static String padFourDigits(long value) {
		return StringUtil.padLeftToWidth(String.valueOf(value), 4, '0');
	}

	/**
	 * Gets the localized string for a text key.
	 *
	 * @param a the localization key
	 * @return localized string
	 */
	public static String getLabel(String a) {
		return TextTable.get(a);
	}

	/**
	 * Formats a value with a unit, or with "K" for ten-thousands when Japanese formatting is off.
	 *
	 * @param unit the unit text to append
	 * @param amount the numeric amount in base units
	 * @return formatted string
	 */
	public static String formatWithSuffix(String unit, long amount) {
		// The non-Japanese branch multiplies by 10 before adding "K", so 万 amounts show as
		// thousands.
		return TextTable.isJapanese() ? formatWithCommas(amount) + unit
				: (unit.contains("\u4e07") ? formatWithCommas(amount * 10L) + "K"
						: String.valueOf(formatWithCommas(amount)));
	}

	/**
	 * Pads a numeric value to a specified width with leading spaces.
	 *
	 * @param amount the numeric value to pad
	 * @param width target output width in characters
	 * @return padded string representation
	 */
	protected static String padLeft(int amount, int width) {
		return StringUtil.padLeftToWidth(String.valueOf(amount), width, ' ');
	}

	/**
	 * Formats a large number with 万 suffix.
	 *
	 * @param value the numeric value in base units
	 * @return formatted string with "万" suffix
	 */
	public static String formatCompactNumber(long value) {
		return formatLargeNumber(value, "\u4e07");
	}

	/**
	 * Looks up a localized text and fills its placeholder with the given text.
	 *
	 * @param a the localization key
	 * @param b the argument value to substitute
	 * @return formatted text
	 */
	public static String formatLabelPadded(String a, String b) {
		return StringUtil.replaceTags(TextTable.get(a), b);
	}

	/**
	 * Loads an asset by path.
	 *
	 * @param path the asset path
	 * @return the asset
	 */
	public static Asset getAsset(String path) {
		return Asset.load(path);
	}

	/**
	 * Combines a value whose high bits are already in place with a 16-bit low value.
	 *
	 * @param high the value holding the high bits
	 * @param low the low 16-bit value
	 * @return combined value
	 */
	public static int packPair(int high, int low) {
		// Casting low to short and masking keeps only its low 16 bits; high is expected to have
		// its low 16 bits clear, or the two values overlap.
		return (short) low & '\uffff' | high;
	}

	/**
	 * Formats a large number with 万 suffix.
	 *
	 * @param value the numeric value in base units
	 * @return formatted string with "万" suffix
	 */
	public static String formatCompactNumberAlt(long value) {
		return formatLargeNumber(value, "\u4e07");
	}

	/**
	 * Moves a position back by 16.
	 *
	 * @param y current position
	 * @return position decreased by 16
	 */
	public static int offsetBack(int y) {
		return y - 16;
	}

	public static int offsetForward(int y) {
		return y + 4;
	}

	/**
	 * @return whether Japanese formatting is in use
	 */
	protected static boolean isPortrait() {
		return TextTable.isJapanese();
	}

	/**
	 * @return the locale utility's alternate mode flag
	 */
	protected static boolean isWideScreen() {
		return TextTable.isAltMode();
	}

	/**
	 * Gets the current state of a setting.
	 *
	 * @param key setting identifier (high 16 bits = category)
	 * @param value unused
	 * @return current setting state
	 */
	public int readSetting(int key, int value) {
		// Only the top 16 bits choose the setting; the low bits and value are ignored.
		switch (key & 0xFFFF0000) {
		case 0x60000:
			return this.gameData.record.ints[8];
		case 0x70000:
			return this.gameData.record.ints[9];
		case 0x80000:
			return this.gameData.saveData.ints[3];
		case 0x90000:
			return this.gameData.saveData.ints[4];
		case 0xB0000:
			return this.gameData.saveData.ints[13];
		default:
			return 0;
		}
	}

	/**
	 * Advances the render counter.
	 *
	 * @param g graphics context for rendering
	 */
	@Override
	public void render(Graphics g) {
		this.renderCount++;
		this.renderCount %= Integer.MAX_VALUE;
	}

	/**
	 * Initializes references and clears the last result.
	 *
	 * @return true to continue scene execution
	 * @throws IOException if initialization fails
	 */
	@Override
	public boolean update() throws IOException {
		this.application = IApplication.getInstance();
		this.gameData = Game.getInstance();
		this.uiManager = ScreenManager.getInstance();
		this.loop = GameLoop.acquireLock();
		this.spriteLoader = ViewerScreen.mainPanel;
		this.spriteCache = ViewerScreen.sidePanel;
		this.lastResult = -1;
		this.uiManager.resetInput();
		EffectManager.getInstance().removeFor(this.spriteLoader);
		return true;
	}

	/**
	 * Advances the update counter.
	 *
	 * @return true to continue scene execution
	 * @throws IOException if operation fails
	 */
	@Override
	public boolean execute() throws IOException, InterruptedException {
		this.updateCount++;
		this.updateCount %= Integer.MAX_VALUE;
		return true;
	}

	/**
	 * Checks global allowed user input/state.
	 *
	 * @return true if in global allowed user input state
	 */
	protected final boolean canProceed() {
		return Game.isActive(this);
	}

	/**
	 * Draws a panel with a page index.
	 *
	 * @param g graphics context
	 * @param a panel width
	 * @param b panel height
	 * @param c panel title text
	 * @param d left text margin
	 * @param e top text margin
	 * @param f bottom text margin
	 * @param mode render mode flags
	 * @return array containing panel layout info
	 */
	protected final int[] drawPanelWithIndex(Graphics g, int a, int b, String c, int d, int e, int f, int mode, int facIdx, int facCount) {
		return this.drawPanelCore(g, a, b, c, d, e, f, -1, mode, facIdx, facCount);
	}

	/**
	 * Creates a menu screen for the given identifier and checks it.
	 *
	 * @param a the scene or screen identifier
	 * @return the check result
	 */
	protected final boolean startScene(String a) {
		return this.chainTo(MenuScreen.create(a));
	}

	/**
	 * Creates a menu screen with a value, keeps it as the pending request and checks it.
	 *
	 * @param a the scene identifier
	 * @param b additional context value
	 * @return the check result
	 */
	protected final boolean startSceneWith(String a, String b) {
		this.pendingRequest = MenuScreen.ofPair(a, b);
		return this.chainTo(pendingRequest);
	}

	protected final boolean startSceneFor(String a, String b) {
		this.pendingRequest = MenuScreen.createWithTexts(a, b);
		return this.chainTo(pendingRequest);
	}

	protected final int[] drawPanelAt(Graphics g, int a, int b, String c, int d, int e, int f, int g2) {
		return this.drawPanelCore(g, a, b, c, d, e, f, g2, 4, 0, -1);
	}

	/**
	 * Removes the effects attached to the main panel.
	 *
	 * @return true
	 */
	@Override
	public boolean isReady() {
		EffectManager.getInstance().removeFor(this.spriteLoader);
		return true;
	}

	/**
	 * Overrides a setting to a new state.
	 *
	 * @param key setting identifier (high 16 bits = category)
	 * @param value new setting state
	 */
	public void applySetting(int key, int value) {
		SoundPlayer sound = SoundPlayer.getInstance();
		switch (key & 0xFFFF0000) {
		case 0x10000:
			this.uiManager.setMode(1 << value);
			break;
		case 0x60000:
			this.gameData.record.ints[8] = value;
			this.uiManager.setOption(value == 1);
			this.gameData.hud.refresh();
			this.loop.requestRedraw();
			break;
		case 0x70000:
			this.gameData.record.ints[9] = value;
			break;
		case 0x80000:
			if (this.gameData.saveData.ints[3] != value) {
				this.gameData.saveData.ints[3] = value;
				// Levels are scaled by 51, so 0..5 covers 0..255, and level 0 also mutes the
				// channel.
				sound.setVolume(0, this.gameData.saveData.ints[3] * 51);
				sound.setMute(0, this.gameData.saveData.ints[3] != 0 ? false : true);
				sound.reapplyLevels();
			}
			break;
		case 0x90000:
			if (this.gameData.saveData.ints[4] != value) {
				this.gameData.saveData.ints[4] = value;
				sound.setVolume(1, this.gameData.saveData.ints[4] * 51);
				sound.setMute(1, this.gameData.saveData.ints[4] != 0 ? false : true);
				sound.reapplyLevels();

				// A sample is played at the new level so the change can be heard.
				sound.playSample(Game.soundIds[16]);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks whether the given event may proceed.
	 *
	 * @return true
	 */
	public boolean isAllowed(GestureEvent event) {
		return true;
	}

	/**
	 * Finishes the current scene with a specific return value.
	 *
	 * @param exitCode return event/state code
	 * @return the result of cancelling the scene
	 */
	protected final boolean finishWithResult(int exitCode) {
		DebugLog.print(" result : " + exitCode);
		this.lastResult = exitCode;
		return this.cancel();
	}

	/**
	 * Stores and shows a title and message while the scene is active.
	 *
	 * @param a title text
	 * @param b message text
	 */
	@Override
	public final void show(String a, String b) {
		// Inactive scenes keep their previous title and message.
		if (isActive()) {
			this.title = a;
			this.message = b;
			ScreenManager.getInstance().setCaption(a, b);
		}
	}
}
