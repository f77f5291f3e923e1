/*
 * Shows a high-score window with two pages: page 0 holds the best clear points and page 1 the best
 * funds. update picks a random qualifying student index, loads a sprite set and shows the labels
 * from rankSlots. execute flips the page with either arrow key and leaves through cancel on
 * command 3. render draws the window, bobbing arrows, a heading, an animation, a saved string and
 * the score for the current page. isReady releases the sprite set.
 */
package app.screen;

import java.io.IOException;
import java.util.Vector;

import app.Game;
import app.MathUtils;
import app.game.Student;
import app.viewer.InputHandler;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.TextTable;

public final class RankForm extends BaseScene {
	public RankForm() {
		super(3);
	}

	private static final int rankSlots[][] = {
			{ 0, 3 }
	};

	@Override
	public final boolean update() throws IOException {
		super.update();
		Vector candidates = new Vector();
		// An index qualifies only if its blob entry is positive and its student has flag 2 but not
		// flag 32; students must be at least as long as blobs[0].
		for (int i = 0; i < this.gameData.saveData.blobs[0].length; i++) {
			if ((this.gameData.saveData.blobs[0][i] <= 0)
					|| (!this.gameData.students[i].hasFlag(2))
					|| (this.gameData.students[i].hasFlag(32)))
				continue;
			Student[] students = this.gameData.students;
			candidates.addElement(new Integer(i));
		}

		// Stays -1 when no index qualifies.
		selectedStageIndex = -1;
		if (candidates.size() > 0) {
			selectedStageIndex = ((Integer) candidates.elementAt(MathUtils
					.randomInt(candidates.size()))).intValue();
		}

		listView = new SpriteSet("img2.inf", "seb2.inf");
		listView.load(ralrarex.android.data.PaletteFactory.create(1, 2));

		rankStage1 = 0;

		// rankSlots has a single row, so rankStage1 must remain 0 or this index goes out of
		// bounds.
		int[] is = rankSlots[rankStage1];
		if (is != null) {
			show(Game.labels[is[0]], Game.labels[is[1]]);
		}
		return true;
	}

	@Override
	public final boolean execute() throws IOException, InterruptedException {
		super.execute();
		// When frameCount is 2147483646, adding 1 gives 2147483647 and the remainder wraps it to
		// 0, so the sum never overflows. Both arrow keys add 1 mod 2, so either one toggles the
		// page.
		frameCount = ((1 + frameCount) % 2147483647);
		// left/right switch between the two ranking pages
		if (rankStage1 == 0)
			if (uiManager.isKeyPressed(65536))
				rankStage3 = ((1 + rankStage3) % 2);
			else if (uiManager.isKeyPressed(262144))
				rankStage3 = ((1 + rankStage3) % 2);
			else if (Game.isCommand(3)) {
				// Input state is cleared before cancel() supplies this method's result.
				InputHandler.reset();
				return cancel();
			}
		return true;
	}

	@Override
	public final void render(Graphics g) {
		super.render(g);
		// Centres a 240x240 area and shifts it down 13 px; for example, a 480x800 screen
		// translates by (120, 293).
		g.translate(0 + (spriteLoader.getWidth() - 240) / 2, 13 + (spriteLoader.getHeight() - 240) / 2);
		try {
			Font font1 = g.getFont();
			gameData.updateBestClearPoints();
			// The clear-points value is refreshed each frame and replaced by the best funds when
			// page 1 is shown.
			long activeScore = gameData.getBestClearPoints();
			if (rankStage3 == 1) {
				gameData.updateBestFunds();
				activeScore = this.gameData.getBestFunds();
			}
			if (rankStage1 == 0) {
				// The argument joins the page number (1 or 2) and the total 2 with a tab.
				this.gameData.drawTitledWindow(g, 200, 170, 0,
						formatLabelPadded("ハイスコア <0>/<1>",
								(1 + rankStage3) + "\t2"));

				// frameCount % 20 / 5 goes 0 to 3, changing every 5 frames, so the left arrow bobs
				// left and the right arrow bobs right by up to 3 px.
				InputHandler.addSpriteButton(g, 44 - frameCount % 20 / 5, 42,
						this.gameData.sprites.images[0], 3, 16);
				InputHandler.addSpriteButton(g, 193 + frameCount % 20 / 5, 42,
						this.gameData.sprites.images[0], 1, 18);

				String s = TextTable
						.get("最高クリアポイント");
				if (rankStage3 == 1) {
					s = formatLabel("<0>年までの最高資金", 19);
				}
				g.setColor(Graphics.rgb(60, 100, 200));
				g.drawString(s, 120.0F - font1.stringWidth(s) / 2.0F, 59.0F);

				listView.draw(g, 29.0F, 78.0F, 0);
				listView.draw(g, 29.0F, 78.0F, 5,
						rankStage2);
				// Animation 5 advances one frame per render and wraps at its frame count.
				rankStage2 = ((1 + rankStage2) % listView.animations[5]
						.getFrameCount());

				// The page index selects which saved string is drawn.
				String rankText = gameData.saveData.strings[(0 + rankStage3)];
				g.setColor(Graphics.rgb(0, 0, 60));
				g.drawString(rankText, 120.0F - font1.stringWidth(rankText) / 2.0F, 166.0F);

				g.setColor(Graphics.rgb(60, 100, 200));
				g.drawString(Font.of(",-10,"), TextTable.get("ﾊｲｽｺｱ"),
						58.0F, 186.0F);

				String scoreText = "";
				if (rankStage3 == 0)
					scoreText = formatWithSuffix("P", activeScore);
				else if (rankStage3 == 1) {
					scoreText = formatTenThousandDefault(activeScore);
				}
				g.setColor(Graphics.rgb(200, 100, 60));
				g.drawString(Font.of(",+10,"), scoreText,
						186.0F - font1.stringWidth(scoreText), 186.0F);
			}
		} finally {
			g.translate(0, 0);
		}
	}

	@Override
	public final boolean isReady() {
		super.isReady();
		// Nulling after release makes a repeated call skip the release.
		if (listView != null)
			listView.release();
		listView = null;
		return true;
	}

	@Override
	public final int readSetting(int paramInt1, int paramInt2) {
		// No settings are kept, so every read returns 0 and every write is ignored.
		return 0;
	}

	@Override
	public final void applySetting(int paramInt1, int paramInt2) {
	}

	@Override
	public final String toString() {
		return "RankForm:" + rankStage1;
	}

	private int selectedStageIndex;

	private int rankStage1;
	private int rankStage2;
	private int rankStage3;

	private SpriteSet listView;

	private int frameCount;

}
