package app.screen;

import app.Game;
import app.MathUtils;
import app.game.CityZone;
import app.game.Event;
import app.game.Project;
import app.game.Quest;
import app.game.Rank;
import app.game.Research;
import app.game.Stage;
import app.game.Student;
import app.viewer.InputHandler;
import java.util.Vector;
import ralrarex.android.gesture.RegionStyle;
import ralrarex.android.motion.Tween;
import ralrarex.android.scene.Task;
import ralrarex.android.ui.Animation;
import ralrarex.android.ui.FontMetrics;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.Texts;
import map.Magazine;

public final class MenuScreen extends BaseScene {
    /**
     * Cumulative end index of the bonus items on each page.
     */
    private static final int[] columnCounts = {
        6, 12
    };

    /**
     * Row height for each bonus item. A value of 2 places its value on the line below the label.
     */
    private static final int[] rowSpans = {
        2, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1
    };

    protected static final String[] categoryLabels = {
        Texts.get("画面"), Texts.get("ｽﾋﾟｰﾄﾞ"), Texts.get("BGM"), Texts.get("効果音")
    };

    protected static final String[][] optionValues = {
        {
            Texts.get("描画優先"), Texts.get("速度優先")
        }, {
            Texts.get("高速"), Texts.get("普通")
        }, new String[0], new String[0]
    };

    protected static final int[] keyMasks = {
        393216, 458752, 524288, 589824
    };

    /**
     * Stored values for enabled categories are shown and written flipped (see the settings
     * screen).
     */
    protected static final boolean[] categoryEnabled = {
        true, true, false, false
    };

    public static final String headerText = Texts.get("はい\tいいえ");
    public int screenId;
    private int lineCount;
    public int selectedRow;
    public int mode2;
    public int cursor;
    private int cursor2;
    private int anchor;
    private int layoutMode = 26;

    public Quest owner;

    private TextBox textBox;
    public String title3;
    public boolean alive;
    private String[] labels;

    public int cost;

    private int pageIndex;

    private int phase;

    private SpriteSet[] widgets;

    private int animTick;
    private int progressTicks;

    private int elapsedTicks;

    public int columnIndex;

    public String[] labels2;

    private int[][] entries;

    private String[] choiceLabels;

    private int[] assignments;

    private int[] amounts;

    private String[] bonusLabels;

    private long[] bonusValues2;

    private boolean[] changedFlags;

    public Magazine calendar;

    public Vector extraList;

    public Event spriteSheet;

    public boolean showHelp;

    public Vector bonuses;

    public Rank agency;

    public int[][] gridFlags;

    public int speakerType;

    private void drawScreen(Graphics g) {
    	// Nothing is drawn while the scene is marked alive or while cursor is positive.
    	if (this.alive || this.cursor > 0) return;
    	// Draw only while this scene is on top, or only repeating menu scenes lie above it
    	if (!isRepeating() && !Game.canShow(this)) {
    		Task task = sceneStack.top();
    		if (task.getKind() != 4) return;
    		MenuScreen scene = (MenuScreen) task;
    		if (!scene.isRepeating() && scene.screenId != this.screenId) return;
    		// Walk down from just under the top scene to this one. Every scene in between must be
    		// a repeating MenuScreen (kind 4), otherwise this scene is hidden and drawing stops.
    		for (int i = sceneStack.size() - 2; i >= 0; i--) {
    			Task below = sceneStack.get(i);
    			if (below == this) break;
    			if (below.getKind() != 4 || !((MenuScreen) below).isRepeating()) return;
    		}
    	}
    	// A repeating scene draws only for screen 2 or when canProceed allows it. Non-repeating
    	// scenes always reach this point.
    	if (!isRepeating() || this.screenId == 2 || canProceed()) {
    	FontMetrics metrics = g.getFont();
    	if (this.screenId == 1 || this.screenId == 13 || this.screenId == 18 || this.screenId == 87) {
    	    this.gameData.drawTitledWindow(g, 210, 110, 0, getLabel("メッセージ"));
    	    Game.drawBox(g, 26, 90, 213, 148);
    	    TextBox.drawWrapped(g, this.title3, 26.0F, 105.0F, 187.0F, 32.0F, Graphics.rgb(6, 6, 6), 6, 34);
    	    if (this.screenId != 13 || this.phase == 2) {
    	    int maxW = 0;
    	    int spacing = 65;
    	    for (int i = 0; i < this.choiceLabels.length; i++) {
    		int w = metrics.stringWidth(this.choiceLabels[i]);
    		if (maxW < w) maxW = w;
    	    }
    	    // Two pixels of padding are added to the widest label, so every highlight shares one
    	    // width.
    	    maxW += 2;
    	    for (int i = 0; i < this.choiceLabels.length; i++) {
    		// Choices are centred on x = 120 with a 65-pixel pitch. With two choices the offset is
    		// (1 * 65) / 2 = 32, so the centres are 88 and 153.
    		int cx = 120 - (this.choiceLabels.length - 1) * spacing / 2 + i * spacing;
    		if (i == this.cursor2) {
    		g.setColor(Game.selectBackColor);
    		g.fillRoundRect(cx - maxW / 2 - 5 - 4, 153.0F, maxW + 10 + 8, 16.0F);
    		}
    		g.setColor(Graphics.rgb(7, 7, 7));
    		if (i == this.cursor2) g.setColor(Game.selectTextColor);
    		g.drawStringAligned(this.choiceLabels[i], cx, 155.0F, 2);
    		// A single choice gets no touch area. Pending input is flushed instead.
    		if (this.choiceLabels.length == 1) InputHandler.flush();
    		else InputHandler.addTouchArea(g, 2, cx - maxW / 2 - 5, 154, maxW + 10, 14, 131072 | i);
    	    }
    	    }
    	} else if (this.screenId == 2) {
    	    if (canProceed()) {
    	    int wRank = -1;
    	    int wCal = -1;
    	    int wStage = -1;
    	    int wZone = -1;
    	    for (int i = 0; i < this.entries.length; i++) {
    		// The last entry of each kind wins. An index of -1 means that row is absent and its
    		// bar is skipped.
    		if (this.entries[i][0] == 21) wStage = i;
    		if (this.entries[i][0] == 10) wZone = i;
    		if (this.entries[i][0] == 25) wCal = i;
    		if (this.entries[i][0] == 31) wRank = i;
    	    }
    	    int boxH = 85;
    	    if (display.getHeight() > 240) boxH = 90;
    	    int boxX = Game.computeOffset(161, display.getHeight() - boxH - 8);
    	    // Rows are layoutMode - 1 pixels tall. With the default 26, row 2 gives boxY = 25 * 2
    	    // + 8 = 58.
    	    int rowH = this.layoutMode - 1;
    	    // A value of -1 in settings slot 41 means no project is selected.
    	    if (wZone != -1 && this.gameData.settings.values[41] != -1) {
    		int boxY = rowH * wZone + 8;
    		Project project = this.gameData.projects[this.gameData.settings.values[41]];
    		Game.drawBar(g, boxH, boxY - 4, this.gameData.spriteSheet.parts[2], 0, boxX, -1);
    		g.setColorRgb(255, 255, 255);
    		if (!Texts.useSimpleText()) {
    		// The percentage uses integer division, so 3 of 8 shows 37%.
    		TextBox.drawStyledText(getAcResource("10,,+1"), g, project.name + " " + this.gameData.settings.values[42] * 100 / this.gameData.settings.values[43] + "%",
    			90.0F, boxY, 140.0F, 11.0F, Graphics.rgb(255, 255, 255), 0, 34);
    		} else {
    		g.drawStringWithStyle(getAcResource("10,,+1"), project.name + " " + this.gameData.settings.values[42] * 100 / this.gameData.settings.values[43] + "%",
    			151.0F, boxY, 2);
    		}
    	    }
    	    if (wStage != -1) {
    		int boxY = rowH * wStage + 8;
    		int[] info = this.gameData.selectedInfo();
    		// info[1] is a count. With exactly one, the name and percentage are shown. With more,
    		// the count is added through the "<0> <1>% <2>件" pattern.
    		if (info[1] > 0) {
    		Game.drawBar(g, boxH, boxY - 4, this.gameData.spriteSheet.parts[2], 0, boxX, -1);
    		g.setColorRgb(255, 255, 255);
    		Research r = this.gameData.researches[info[2]];
    		if (info[1] == 1) {
    			if (!Texts.useSimpleText()) {
    			TextBox.drawStyledText(getAcResource("10,,+1"), g, r.name + " " + r.progress * 100 / r.total + "%", 90.0F, boxY,
    				140.0F, 11.0F, Graphics.rgb(255, 255, 255), 0, 34);
    			} else {
    			g.drawStringWithStyle(getAcResource("10,,+1"), r.name + " " + r.progress * 100 / r.total + "%", 151.0F, boxY, 2);
    			}
    		} else {
    			if (!Texts.useSimpleText()) {
    			TextBox.drawStyledText(getAcResource("10,,+1"), g, formatLabel("<0> <1>% <2>件", r.name + "\t" + r.progress * 100 / r.total + "\t" + info[1]),
    				90.0F, boxY, 140.0F, 11.0F, Graphics.rgb(255, 255, 255), 0, 34);
    			} else {
    			g.drawStringWithStyle(getAcResource("10,,+1"), formatLabel("<0> <1>% <2>件", r.name + "\t" + r.progress * 100 / r.total + "\t" + info[1]),
    				151.0F, boxY, 2);
    			}
    		}
    		}
    	    }
    	    if (wCal != -1) {
    		// The bar is drawn only while activeStages is non-zero.
    		if (this.gameData.activeStages != 0) {
    		int boxY = rowH * wCal + 8;
    		Stage stage = this.gameData.stages[this.gameData.selectedStage];
    		Game.drawBar(g, boxH, boxY - 4, this.gameData.spriteSheet.parts[2], 0, boxX, -1);
    		if (!Texts.useSimpleText()) {
    			TextBox.drawStyledText(getAcResource("10,,+1"), g, stage.name + " " + this.gameData.stageProgress * 100 / stage.requiredAmount(this.gameData.stageIndex2) + "%",
    				90.0F, boxY, 140.0F, 11.0F, Graphics.rgb(255, 255, 255), 0, 34);
    		} else {
    			g.drawStringWithStyle(getAcResource("10,,+1"), stage.name + " " + this.gameData.stageProgress * 100 / stage.requiredAmount(this.gameData.stageIndex2) + "%",
    				151.0F, boxY, 2);
    		}
    		}
    	    }
    	    if (wRank != -1) {
    		int boxY = rowH * wRank + 8;
    		int best = -1;
    		CityZone bestZone = null;
    		int count = 0;
    		// Among zones in state 2, the one with the highest percentage is kept. The test is
    		// strictly greater, so on a tie the earlier zone stays.
    		for (int i = 0; i < this.gameData.zones.length; i++) {
    		CityZone zone = this.gameData.zones[i];
    		if (zone.state == 2) {
    			int pct = zone.progress * 100 / zone.total;
    			if (pct > best) {
    			best = pct;
    			bestZone = zone;
    			}
    			count++;
    		}
    		}
    		// With no zone in state 2 the row stays empty. This also guarantees bestZone is set
    		// before it is used below.
    		if (count > 0) {
    		Game.drawBar(g, boxH, boxY - 4, this.gameData.spriteSheet.parts[2], 0, boxX, -1);
    		g.setColorRgb(255, 255, 255);
    		if (count == 1) {
    			if (!Texts.useSimpleText()) {
    			TextBox.drawStyledText(getAcResource("10,,+1"), g, bestZone.name + " " + best + "%", 90.0F, boxY, 140.0F, 11.0F,
    				Graphics.rgb(255, 255, 255), 0, 34);
    			} else {
    			g.drawStringWithStyle(getAcResource("10,,+1"), bestZone.name + " " + best + "%", 151.0F, boxY, 2);
    			}
    		} else {
    			if (!Texts.useSimpleText()) {
    			TextBox.drawStyledText(getAcResource("10,,+1"), g, formatLabel("<0> <1>% <2>件", bestZone.name + "\t" + best + "\t" + count),
    				90.0F, boxY, 140.0F, 11.0F, Graphics.rgb(255, 255, 255), 0, 34);
    			} else {
    			g.drawStringWithStyle(getAcResource("10,,+1"), formatLabel("<0> <1>% <2>件", bestZone.name + "\t" + best + "\t" + count),
    				151.0F, boxY, 2);
    			}
    		}
    		}
    	    }
    	    }
    	    drawRowList(g, 0, this.mode2 == 0);
    	    InputHandler.registerBack(RegionStyle.of(2));
    	} else if (this.screenId == 3) {
    	    drawPanel(g, 1);
    	    InputHandler.registerBack(RegionStyle.of(2));
    	} else if (this.screenId == 4) {
    	    drawPanel(g, 1);
    	    InputHandler.registerBack(RegionStyle.of(2));
    	} else if (this.screenId == 6) {
    	    drawPanel(g, 1);
    	    InputHandler.registerBack(RegionStyle.of(2));
    	} else if (this.screenId == 5) {
    	    drawPanel(g, 1);
    	    InputHandler.registerBack(RegionStyle.of(2));
    	} else if (this.screenId == 7) {
    	    drawPanel(g, 1);
    	    InputHandler.registerBack(RegionStyle.of(2));
    	} else if (this.screenId == 8) {
    	    drawPanel(g, 1);
    	    InputHandler.registerBack(RegionStyle.of(2));
    	} else if (this.screenId == 9) {
    	    drawPanel(g, 1);
    	    InputHandler.registerBack(RegionStyle.of(2));
    	} else if (this.screenId == 93) {
    	    drawPanel(g, 2);
    	    InputHandler.registerBack(RegionStyle.of(2));
    	} else if (this.screenId == 0) {
    	    Student speaker = null;
    	    if (this.columnIndex != -1) speaker = this.gameData.students[this.columnIndex];
    	    this.gameData.drawTitledWindow(g, 204, 132, 0, getLabel("会話ウィンドウ"));
    	    Game.drawBox(g, 26, 81, 213, 158);
    	    int[] members = null;
    	    // speakerType chooses who appears beside the message. Types 1, 3 and 4 use group
    	    // lists. Type 2 uses every assignment slot. Type 9 uses flagged assignments. Type 5
    	    // uses both groups.
    	    if (this.speakerType == 1) members = this.gameData.selectedIds(speaker.group);
    	    else if (this.speakerType == 3) members = this.gameData.selectedIds(0);
    	    else if (this.speakerType == 4) members = this.gameData.selectedIds(1);
    	    else if (this.speakerType == 2) {
    		members = new int[this.gameData.assignments.length];
    		for (int i = 0; i < members.length; i++) {
    		if (this.gameData.assignments[i][0] != -1) {
    			members[i] = this.gameData.assignments[i][0];
    		}
    		}
    	    } else if (this.speakerType == 9) {
    		Vector v = new Vector();
    		for (int i = 0; i < this.gameData.assignments.length; i++) {
    		if (this.gameData.assignments[i][0] != -1) {
    			if (this.gameData.assignments[i][1] == 1) {
    			v.addElement(new Integer(this.gameData.assignments[i][0]));
    			}
    		}
    		}
    		// If no assignment carries flag 1, fall back to every assigned member so the party is
    		// never empty.
    		if (v.size() == 0) {
    		for (int i = 0; i < this.gameData.assignments.length; i++) {
    			if (this.gameData.assignments[i][0] != -1) {
    			v.addElement(new Integer(this.gameData.assignments[i][0]));
    			}
    		}
    		}
    		members = MathUtils.toIntArray(v);
    	    } else if (this.speakerType == 5) {
    		int[] l2 = this.gameData.selectedIds(0);
    		int[] l3 = this.gameData.selectedIds(1);
    		// Group 0 members come first, then group 1, in one array.
    		members = new int[l2.length + l3.length];
    		System.arraycopy(l2, 0, members, 0, l2.length);
    		System.arraycopy(l3, 0, members, l2.length, l3.length);
    	    }
    	    int lx = 0;
    	    // Each extra member shifts the line 15 pixels left. Three members give lx = -30.
    	    if (members != null && members.length > 0) lx = (members.length - 1) * -15;
    	    this.gameData.tiles.parts[12].draw(g, 162 + lx, 158.0F, this.gameData.tiles.image);
    	    this.textBox.draw(g, 36.0F, 90.0F);
    	    if (this.textBox.isFinished() && this.mode2 == 0) this.gameData.tiles.parts[40].draw(g, 201.0F, 151.0F, this.gameData.tiles.image);

    	    String name = "";
    	    if (this.speakerType == 2 || this.speakerType == 9) {
    		name = formatLabel("<0> 探検隊", this.gameData.stages[this.gameData.selectedStage].name);
    	    } else if (this.speakerType == 3 || (this.speakerType == 1 && speaker.group == 0)) {
    		name = getLabel("特集班");
    	    } else if (this.speakerType == 4 || (this.speakerType == 1 && speaker.group == 1)) {
    		name = getLabel("広告班");
    	    } else if ((this.speakerType == 5 && members.length < 7)) {
    		name = getLabel("編集部員一同 ");
    	    } else if ((this.speakerType == 5 && members.length > 6)) {
    		name = "";
    	    } else if (this.speakerType == 6 || this.speakerType == 7 || this.speakerType == 8) {
    		name = getLabel("ｸﾏｯｸｽ工務店");
    		// Types 6 to 8 draw one wide sprite, so the name moves another 60 pixels left.
    		lx -= 60;
    	    } else if (speaker != null) {
    		name = speaker.name;
    	    }

    	    // The name is centred at 104 + lx / 2 and then clamped. The centre stays at least 30,
    	    // and the left edge of the text stays at least 18.
    	    int x = (104) + lx / 2;
    	    if (x < 30) x = 30;
    	    int nw = g.getFont().stringWidth(name);
    	    if (x - nw / 2 < 18) x = 18 + nw / 2;
    	    g.setColor(Graphics.rgb(7, 7, 7));
    	    if (this.speakerType == 2 || this.speakerType == 9) {
    		if (this.gameData.selectedStage == 3) {
    		g.drawStringWithStyle(getAcResource("10,-10,+1"), name, x, 166.0F, 2);
    		} else {
    		g.drawStringWithStyle(getAcResource("10,-6,+1"), name, x, 166.0F, 2);
    		}
    	    } else {
    		g.drawStringAligned(name, x, 166.0F, 2);
    	    }
    	    int tick = this.animTick;
    	    if (this.speakerType == 0) {
    		// tick / 11 % 2 flips between two frames every 11 ticks.
    		if (speaker.tileId == -1) this.gameData.drawIcon(g, 186, 179, 4, tick / 11 % 2, speaker.iconId);
    		else this.gameData.drawTile(g, 186, 179, 0, tick / 11 % 2, speaker.tileId);
    	    } else if (this.speakerType == 2 || this.speakerType == 9) {
    		for (int i = 0; i < members.length; i++) {
    		this.gameData.drawIcon(g, i * 15 + (lx + 186), 182, 14, tick / 11 % 2 + 1, members[i]);
    		}
    	    } else if (this.speakerType == 6 || this.speakerType == 7 || this.speakerType == 8) {
    		int tx = 204;
    		// The sprite advances one frame every 3 ticks and wraps at its frame count.
    		int tf = tick / 3 % this.gameData.spriteSheet.parts[44].getFrameCount();
    		if (this.speakerType == 7) {
    		// Type 7 slides the sprite in from the left. Type 8 slides it out to the right.
    		tx = (tx) + Tween.interpolate(-220, 0, 12, this.elapsedTicks, 80);
    		} else if (this.speakerType == 8) {
    		tx = (tx) + Tween.interpolate(0, 220, 12, this.progressTicks, -80);
    		}
    		// The clip keeps the sliding sprite inside the window.
    		g.setClip(18.0F, 0.0F, 204.0F, 240.0F);
    		this.gameData.spriteSheet.drawPart(g, tx, 179.0F, 44, tf);
    		g.resetClip();
    	    } else if (members != null) {
    		int offset = 0;
    		int anim = 4;
    		int frame = this.gameData.frameFor(4, tick);
    		if (this.speakerType == 5) {
    		offset = 640;
    		// Type 5 cycles animations 2 to 5, moving every 2 ticks, and keeps frame 0.
    		anim = this.animTick / 2 % 4 + 2;
    		frame = 0;
    		}
    		for (int i = 0; i < members.length; i++) {
    		if (members[i] == -1) continue;
    		this.gameData.drawCharacter(g, i * 15 + (lx + 186), 182, anim, frame, members[i], offset);
    		}
    	    }
    	    InputHandler.flush();
    	} else if (this.screenId == 10) {
    	    if (!Game.canShow(this)) return;
    	    this.gameData.drawTitledWindow(g, 200, 170, 0, getLabel("イベント"));
    	    Game.drawBox(g, 26, 54, 212, 199);
    	    // The event kind for the current row selects which widget set is animated.
    	    int ei = this.assignments[this.selectedRow];
    	    int tf;
    	    if (ei == 3) tf = 0;
    	    else if (ei == 7) tf = this.animTick / 10 % 2;
    	    else tf = this.progressTicks;
    	    this.widgets[ei].parts[0].draw(g, 29.0F, 58.0F, this.widgets[ei].image, tf);
    	    if (ei == 5) {
    		int[] clip = this.widgets[ei].parts[0].getBounds();
    		g.setClip((float) (clip[0] + 29 + 1), (float) (clip[1] + 58 + 1), (float) (clip[2] - 2), (float) (clip[3] - 2));
    		// Timeline: before tick 20 use frame 0, ticks 20 to 29 use frame 1, and after that a
    		// 44-tick loop starts at tick 30.
    		int f = this.elapsedTicks >= 20 ? 1 : 0;
    		this.widgets[ei].drawPart(g, 121.0F, 75.0F, 3, f);
    		for (int i = 0; i < 4; i++) {
    		int j;
    		if (this.elapsedTicks < 20) j = 0;
    		else if (this.elapsedTicks < 30) j = 1;
    		else {
    			int bridgePhase = (this.elapsedTicks - 30) % 44;
    			if (bridgePhase >= 10) {
    			if (bridgePhase < 20) j = 3;
    			else if (bridgePhase < 22) j = 4;
    			else if (bridgePhase < 34) j = 5;
    			else j = 2;
    			} else {
    			j = 2;
    			}
    		}
    		this.widgets[ei].drawPart(g, 83 + i * 25, 118.0F, 1, i * 10 + j);
    		}
    		if (this.extraList != null) {
    		for (int i = 0; i < this.extraList.size(); i++) {
    			int[] item = (int[]) this.extraList.elementAt(i);
    			this.gameData.spriteSheet.drawPart(g, 29 + item[0], 58 + item[1], 17, item[2]);
    		}
    		}
    		int j = 2;
    		if (this.elapsedTicks < 20) j = 0;
    		else if (this.elapsedTicks < 30) j = 1;
    		this.widgets[ei].drawPart(g, 29.0F, 58.0F, 4, j);
    		int dy = 144;
    		// Before tick 62 the left operand is negative. Java's % then gives a negative result,
    		// which falls into the first branch.
    		int bphase = (this.elapsedTicks - 62) % 44;
    		f = 0;
    		if (bphase < 2) {
    		dy += 0;
    		f = 1;
    		} else if (bphase < 4) {
    		dy += 0;
    		f = 1;
    		} else if (bphase < 14) {
    		dy += -1;
    		f = 1;
    		}
    		this.widgets[ei].drawPart(g, 37.0F, dy, 2, f);
    		f = 2;
    		if (bphase < 2) {
    		f = 2;
    		} else if (bphase < 4) {
    		f = 3;
    		} else if (bphase < 14) {
    		f = 3;
    		}
    		this.widgets[ei].drawPart(g, 29.0F, 148.0F, 2, f);
    		g.resetClip();
    	    }
    	    // Both counters advance once per draw. progressTicks wraps at the frame count of part
    	    // 0.
    	    this.progressTicks = (this.progressTicks + 1) % this.widgets[ei].parts[0].getFrameCount();
    	    this.elapsedTicks++;
    	    // The text is revealed 3 pixels per tick and is fully shown at 49. That happens from
    	    // tick 17, the same tick the continue marker appears.
    	    int w = this.elapsedTicks * 3;
    	    g.setClip(28.0f, 146.0f, 182.0f, w >= 49 ? 49 : w);
    	    TextBox.drawWrapped(g, this.labels[this.selectedRow], 28.0f, 146.0f, 182.0f, 44.0f, Graphics.rgb(37, 35, 54), 4, 34);
    	    g.setClip(30.0f, 59.0f, 178.0f, 79.0f);
    	    if (ei == 0 || ei == 1) {
    		int yZ = 0;
    		int[] st = null;
    		if (ei == 0) {
    		st = new int[] {
    			10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4, 3, 2, 1, 0
    		};
    		} else {
    		st = new int[] {
    			0, 0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 2, 3
    		};
    		}
    		// Each entry of amounts is a per-item clock. A negative value holds st[0] as a delay.
    		// Each table step lasts two ticks, so a value of 7 reads st[3]. Values past the end
    		// hold the last step.
    		for (int i = 0; i < this.amounts.length; i++) {
    		yZ = st[0];
    		if (this.amounts[i] >= 0) {
    			if (st.length > this.amounts[i] / 2) yZ = st[this.amounts[i] / 2];
    			else yZ = st[st.length - 1];
    		}
    		Animation bounce = this.widgets[ei].parts[1];
    		bounce.draw(g, 66 + i * 54, 138 + yZ, this.widgets[ei].image, i);
    		this.amounts[i]++;
    		}
    	    }
    	    g.resetClip();
    	    if (this.elapsedTicks >= 17) this.gameData.tiles.parts[40].draw(g, 203.0F, 194.0F, this.gameData.tiles.image);
    	    InputHandler.flush();
    	} else if (this.screenId == 11) {
    	    // rect[6] to rect[9] are the content edges, used for all positions below.
    	    int[] rect = drawMenuWindow(g, 210, 163, getLabel("設定"), 4, 4, 39, 80);
    	    int x = rect[9] + 10;
    	    int y = rect[6] + 10;
    	    int x2 = x + 65;
    	    int x3 = rect[7] - 15;
    	    for (int i = 0; i < categoryLabels.length; i++) {
    		int ew = 36;
    		if (i == 2 || i == 3) ew = 54;
    		if (this.cursor2 == i) {
    		g.setColorRgb(159, 189, 255);
    		if (isPortrait()) {
    			g.fillRoundRect(x - 1, y - 1, ew + 2, 14.0F);
    		} else {
    			g.fillRoundRect(x - 1, y - 1, 56.0F, 14.0F);
    		}
    		}
    		int labelRight = x + 30;
    		// The touch area starts 120 pixels left of the label, so the whole row edge selects
    		// the category.
    		InputHandler.addTouchArea(g, 6, -120, y - 6, labelRight + 120, 24, 131072 | i);
    		g.setColorRgb(30, 30, 30);
    		g.drawString(categoryLabels[i], x, y);

    		int kind = getOption(keyMasks[i], 0);
    		// For enabled categories the stored value is flipped, so 0 shows as 1 and 1 shows as
    		// 0. The tap codes at 561 flip back the same way.
    		if (categoryEnabled[i]) kind = (kind + 1) % 2;
    		// Categories 2 and 3 are volume rows. They get a number, left and right step areas,
    		// and a draggable slider, then skip the option buttons.
    		if (i == 2 || i == 3) {
    		g.setColor(Graphics.rgb(30, 30, 30));
    		g.drawNumber((long) kind, (float) (x2 - 12), (float) y);
    		InputHandler.addTouchAreaStyled(g, 21, labelRight, y - 6, x2 + 20 - labelRight, 24, 131072 | i,
    			RegionStyle.create().withKey(65552));
    		InputHandler.addTouchAreaStyled(g, 20, x3 - 20, y - 6, 240, 24, 131072 | i, RegionStyle.create().withKey(65554));
    		InputHandler.addTouchAreaStyled(g, 19, x2 + 25, y - 6, x3 - x2 - 50, 24, keyMasks[i],
    			RegionStyle.forSlider(g.getTranslateX() + x2 + 25, g.getTranslateY(), x3 - x2 - 50).draggable().withKey(131072 | i));
    		y += 24;
    		continue;
    		}
    		for (int j = 0; j < optionValues[i].length; j++) {
    		// Options are laid out in equal columns between x2 and x3, and ex holds the column's
    		// left and right edges.
    		int[] ex = this.gameData.layoutColumn(x2, x3, 2, j, Game.columnSpan(optionValues[i].length, 2));
    		boolean selected = false;
    		if (i == 4) {
    			if (j == 0 && kind == -1) selected = true;
    			if (j == 1 && kind != -1) selected = true;
    		} else if (kind == j) {
    			selected = true;
    		}
    		if (selected) {
    			int bridgeW = 48;
    			if (optionValues[i].length == 3) bridgeW = 24;
    			g.setColorRgb(159, 189, 255);
    			g.fillRoundRect(ex[0] + (ex[1] - ex[0]) / 2 - (bridgeW + 4) / 2 - 1, y - 1, bridgeW + 4 + 2, 14.0F);
    		}
    		g.setColorRgb(30, 30, 30);
    		// The speed option's first value is greyed and gets no touch area while flag 11 is
    		// zero. The help text at 590 explains when it unlocks.
    		if (i == 1 && j == 0 && this.gameData.flags.values[11] == 0) g.setColorRgb(128, 128, 128);
    		g.drawStringAligned(optionValues[i][j], ex[0] + (ex[1] - ex[0]) / 2, y, 2);
    		if (i != 1 || j != 0 || this.gameData.flags.values[11] != 0) {
    			int flag;
    			if (i == 4) {
    			flag = j == 0 ? -1 : soundPlayer.getVolume();
    			} else if (categoryEnabled[i]) flag = (j + 1) % 2;
    			else flag = j;
    			// The first option's touch area reaches back to the label. The last option's area
    			// reaches to x = 240, so the whole row edge is tappable.
    			if (j == 0) {
    			InputHandler.addTouchAreaStyled(g, 6, labelRight, y - 6, ex[1] + 2 - labelRight, 24, encodeOption(keyMasks[i], flag),
    				RegionStyle.create().withKey(131072 | i));
    			} else if (j == optionValues[i].length - 1) {
    			InputHandler.addTouchAreaStyled(g, 6, ex[0] - 2, y - 6, 240, 24, encodeOption(keyMasks[i], flag),
    				RegionStyle.create().withKey(131072 | i));
    			} else {
    			InputHandler.addTouchAreaStyled(g, 6, ex[0] - 2, y - 6, ex[1] - ex[0] + 4, 24, encodeOption(keyMasks[i], flag),
    				RegionStyle.create().withKey(131072 | i));
    			}
    		}
    		}
    		// The side arrows bob outward 0 to 3 pixels, one step every 5 ticks over a 20-tick
    		// cycle.
    		this.gameData.tiles.drawPart(g, x2 - 7 - this.animTick % 20 / 5, y + 4, 0, 3);
    		this.gameData.tiles.drawPart(g, x3 + 0 + this.animTick % 20 / 5, y + 4, 0, 1);
    		y += 24;
    	    }
    	    int ty = footerY(rect[8]);
    	    if (this.cursor2 == 0) {
    		g.setColor(Graphics.rgb(30, 30, 30));
    		g.drawStringAligned(getLabel("速度優先にすると一部の演出や"), rect[9] + 15, ty, 17);
    		ty += 18;
    		g.drawStringAligned(getLabel("表示が削除されます"), rect[9] + 15, ty, 17);
    	    } else if (this.cursor2 == 1) {
    		g.setColor(Graphics.rgb(30, 30, 30));
    		g.drawStringAligned(getLabel("ゲームの動作速度を変更します"), rect[9] + 15, ty, 17);
    		ty += 18;
    		g.setColor(Graphics.rgb(200, 0, 0));
    		g.drawString(getLabel("ｹﾞｰﾑをｸﾘｱすると変更できます"), rect[9] + 15, ty);
    	    } else if (this.cursor2 == 2 || this.cursor2 == 3) {
    		g.setColor(Graphics.rgb(30, 30, 30));
    		g.drawStringAligned(getLabel("ゲーム中のボリュームを"), rect[9] + 15, ty, 17);
    		ty += 18;
    		g.drawStringAligned(getLabel("設定します"), rect[9] + 15, ty, 17);
    	    }
    	} else if (this.screenId == 12) {
    	    int x;
    	    if (!isPortrait()) {
    		x = 40;
    	    } else {
    		x = 0;
    	    }
    	    // The header counts pages from 1. The last page is the about page.
    	    this.gameData.drawTitledWindow(g, 180 + x, 180, 0, formatLabel("遊び方 <0>/<1>", this.selectedRow + 1 + "\t" + this.gameData.screens.length));
    	    // The left and right page arrows bob with elapsedTicks. In landscape they move outward
    	    // by half of x.
    	    InputHandler.addSpriteButton(g, 44 - this.elapsedTicks % 20 / 5 - x / 2, 37, this.gameData.tiles.parts[0], 3, 16);
    	    InputHandler.addSpriteButton(g, x / 2 + (this.elapsedTicks % 20 / 5 + 193), 37, this.gameData.tiles.parts[0], 1, 18);
    	    Game.drawBox(g, 37 - (isPortrait() ? 0 : x / 2), 55, 203 + (isPortrait() ? 0 : x / 2), 202);
    	    if (this.selectedRow == this.gameData.screens.length - 1) {
    		g.setColor(Graphics.rgb(30, 30, 30));
    		g.drawStringAligned(getLabel("このゲームについて"), 120.0F, 70.0F, 2);
    		g.setColorRgb(68, 19, 21);
    		g.fillRect(46.0F, 102.0F, 148.0F, 44.0F);
    		SpriteSet logo = this.widgets[(7)];
    		g.setClip(47.0F, 103.0F, 146.0F, 42.0F);
    		logo.draw(g, 120.0F, 155.0F);
    		this.gameData.drawIcon(g, 90, 136, 25, this.gameData.frameFor(25, this.animTick), 13);
    		this.gameData.drawIcon(g, 120, 136, 25, this.gameData.frameFor(25, this.animTick), 19);
    		this.gameData.drawIcon(g, 150, 136, 25, this.gameData.frameFor(25, this.animTick), 26);
    		this.gameData.drawCharacter(g, 104, 144, 29, this.gameData.frameFor(29, this.animTick), 1, 640);
    		this.gameData.drawCharacter(g, 136, 144, 26, this.animTick / 3 % 3 + 1, 0, 512);
    		g.resetClip();
    		g.drawStringAligned(getLabel("ふれあい出版局") + getLabel(" Lite版"), 120.0F, 162.0F, 2);
    		g.drawStringAligned(getLabel("(C)カイロソフト"), 120.0F, 178.0F, 2);
    	    } else {
    		this.textBox.draw(g, 48 - (isPortrait() ? 0 : x / 2), 70.0F);
    	    }
    	    InputHandler.register(RegionStyle.of(2));
    	} else if (this.screenId == 14) {
    	    int[] rect = drawPagedWindow(g, 183, 180, getLabel("TM通信"), 8, 37, 8, 4, this.selectedRow, this.lineCount);
    	    int fy = headerY(rect[6]);
    	    this.gameData.tiles.drawIndexed(g, 29.0F, fy + 16, 20);
    	    g.setColor(Graphics.rgb(30, 30, 30));
    	    g.drawStringAligned(formatLabel("<0>月 <1>週", this.gameData.settings.values[(1)] + 1 + "\t" + (this.gameData.settings.values[(2)] + 1)), 180.0F, fy + 3, 4);
    	    // Each page scrolls the text by 18 * 6 = 108 pixels.
    	    this.textBox.drawScrolled(g, 47.0F, rect[6] + 9, this.selectedRow * 18 * 6);
    	    InputHandler.register(RegionStyle.of(2));
    	} else if (this.screenId == 16) {
    	    int[] rect = drawWindow(g, 228, 172, getLabel("クリアポイント"), 8, 24, 21, 4);
    	    int col1X = rect[9] + 10;
    	    int colRight = rect[7] - 10;

    	    int y6 = headerY(rect[6]);

    	    g.setColor(Graphics.rgb(30, 30, 30));
    	    // The page letter is 'A' plus selectedRow, so page 0 reads A and page 1 reads B.
    	    g.drawStringAligned(formatLabelChar("ｸﾘｱﾎﾟｲﾝﾄの計算 <0>", (char) (this.selectedRow + 65)), 120.0F, y6, 2);
    	    int topY = rect[6] + 10;
    	    int row = 0;
    	    int i = 0;
    	    // columnCounts holds the end index of each page's items. Page 0 covers 0 to 5 and page
    	    // 1 covers 6 to 11. Items appear one at a time up to cursor2.
    	    if (this.selectedRow > 0) i = columnCounts[this.selectedRow - 1];
    	    for (; i <= this.cursor2 && i < columnCounts[this.selectedRow]; i++) {
    		// The last item of a page is drawn once in the footer instead of the list, and ends
    		// the loop.
    		if (i == columnCounts[this.selectedRow] - 1) {
    		g.setColor(Graphics.rgb(30, 30, 30));
    		g.drawStringAligned(this.bonusLabels[i], 120.0F, footerY(rect[8]), 2);
    		break;
    		}
    		g.setColor(Graphics.rgb(60, 100, 200));
    		g.drawString(this.bonusLabels[i], col1X, row * 16 + topY);
    		// A span of 2 pushes the value one row down under its label.
    		if (rowSpans[i] == 2) row++;
    		g.setColor(Graphics.rgb(0, 0, 60));
    		String col = "0,0,60";
    		if (this.bonusValues2[i] < 0L) col = "255,0,0";
    		// The sign is written separately and the magnitude is formatted from the absolute
    		// value. Negative values are red.
    		String freq = "<co=" + col + ">" + (this.bonusValues2[i] >= 0L ? "+" : "-") + " " + formatPoints(Math.abs(this.bonusValues2[i])) + "P</co>";
    		g.drawRichString("= " + freq, colRight, row * 16 + topY, 4);
    		row++;
    	    }
    	    int y = footerY(rect[8]);
    	    // "Next" appears only after every item of the page has been revealed.
    	    if (this.cursor2 == columnCounts[this.selectedRow]) {
    		g.setColorRgb(0, 0, 0);
    		drawButton(g, getLabel("次へ"), rect[7] - 1, y, 4, true, 1, false);
    		InputHandler.flush();
    	    }
    	} else if (this.screenId != 15 && this.screenId != 17) {
    	    drawOtherScreen(g);
    	}
    	}
    }
}
