/*
 * Runs the boot screen: it prepares save data, loads every sprite set and text table into the
 * shared game object on a worker thread, and shows a progress bar while that happens. update()
 * sets the shared references (gameData, uiManager, loop), creates a new game when none is loaded,
 * fills unset save slots from resources, loads the loading-screen sprites, enters stage 0 and
 * starts the worker thread that runs run(). run() moves through stages 0, 2 and 5, or to 4 on
 * failure, and loadGameData() raises progressStep, which render() turns into bar width. execute()
 * reacts to the stage each call: it opens the menu or an error dialog in stage 4 and pushes the
 * last mode in stage 5. The stage and progress fields are plain fields, written by the worker and
 * read by the frame callbacks.
 */
package app.screen;

import app.Game;
import app.MathUtils;
import app.game.Event;
import app.game.Plot;
import app.game.Recipe;
import app.game.Research;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.data.PaletteFactory;
import ralrarex.android.util.Message;
import ralrarex.android.util.ResourcePack;
import ralrarex.android.util.TextTable;

// UI Form
// 起動
public final class BootForm extends app.screen.BaseScene implements Runnable {
    /* 内部データ */
    // 事前に生成するインスタンス
    private static java.util.Vector scenes;
    // 表示ステージ
    private int stage;
    // ステージごとのラベル番号
    private static final int[][] stageTable = {
      {0, 0}, {0, 0}, {0, 0},
      {0, 0}, {0, 0}, {0, 0},
      {0,0},};
    /**
     * Countdown of 50 ms ticks after loading; while it is above zero the indicator shows a fixed
     * frame and render adds no dots to the title.
     */
    private int waitCount;
    /**
     * Cycles 0..15 in execute and is reset by setStage; render adds one dot for each multiple of 4
     * below it, so 15 gives three dots (4, 8, 12) and 4 or less gives none.
     */
    private int frameTick;
    /**
     * Raised once per drawProgress call; (blinkTick / 4) % 2 switches the indicator frame every
     * four draws.
     */
    private int blinkTick;
    /**
     * Counts the 50 ms ticks spent in run's wait loop; update and run set it back to zero.
     */
    private int elapsed;
    // 進捗バーの目標値
    private int progressMax;
    // 進捗バーの現在値
    private int progressStep;
    // 設定
    private byte[] configData;
    /**
     * Counter for stage 5 in execute; when mode is 2, execute returns early while this stays below
     * 12.
     */
    private int animTick;
    /**
     * Compared with 2 in stage 5 of execute to decide whether the short delay applies.
     */
    private int mode;

    /* 内部メソッドの宣言 */

    private final void loadGameData() throws IOException {
        // Holds the bytes of the main resource pack first, then the bytes of each text file in
        // turn.
        byte[] data;
        // 39 is exactly the number of progressStep increments below, so the bar reaches its full
        // 69 px when loading ends; adding or removing a step means changing this value too.
        progressMax = 39;
        progressStep = 0;
        data = null;

        // Each sprite set follows the same pattern: release any instance left from an earlier
        // load, create a new one and load it from resource group 1 with its own id.
        if (gameData.headerSprite != null) {
            gameData.headerSprite.release();
        }
        gameData.headerSprite = new ralrarex.android.ui.SpriteSet().init(0);
        gameData.headerSprite.load(PaletteFactory.loadBytes(1, 1));

        progressStep++;

        if (gameData.cellSprite != null) {
            gameData.cellSprite.release();
        }
        gameData.cellSprite = new ralrarex.android.ui.SpriteSet().init(2);
        gameData.cellSprite.load(PaletteFactory.loadBytes(1, 6));
        // One delta per animation; table 0 of each is scanned for rows whose column 1 is 0, and
        // the negated column 7 is stored, so a row {.., 0, .., 12} in column 7 gives -12. When
        // several rows match the last one wins, and when none match the entry stays 0.
        gameData.levelDeltas = new int[gameData.cellSprite.animations.length];
        for (int i = 0; i < gameData.levelDeltas.length; ++i) {
                int[][] groupsB = gameData.cellSprite.animations[i].getTable(0);
                for (int j = 0; j < groupsB.length; ++j) {
                        if (groupsB[j][1] == 0) {
                                gameData.levelDeltas[i] = -groupsB[j][7];
                        }
                }
        }

        progressStep++;

        if (gameData.panelSprite != null) {
            gameData.panelSprite.release();
        }
        gameData.panelSprite = new ralrarex.android.ui.SpriteSet().init(0);
        gameData.panelSprite.load(PaletteFactory.loadBytes(1, 7));

        progressStep++;

        if (gameData.iconSprite != null) {
            gameData.iconSprite.release();
        }
        gameData.iconSprite = new ralrarex.android.ui.SpriteSet().init(0);
        gameData.iconSprite.load(PaletteFactory.loadBytes(1, 16));

        progressStep++;

        if (gameData.tileSprite != null) {
            gameData.tileSprite.release();
        }
        // The tile set is not loaded from a resource; its cells come from Game.gridIndices[1][3]
        // and only their state is set.
        gameData.tileSprite = null;
        gameData.tileSprite = new ralrarex.android.ui.SpriteSet();
        gameData.tileSprite.setIndices(Game.gridIndices[1][3]);
        for (int idx = 0; idx < gameData.tileSprite.cells.length; ++idx) {
            // An indexOf result of -1 means the cell index is not in Game.unlockedIds, so the cell
            // gets state 1; a listed cell gets state 0 and value -1.
            if (MathUtils.indexOf(Game.unlockedIds, idx) == -1) {
                    gameData.tileSprite.cells[idx].setState(1);
            } else {
                    gameData.tileSprite.cells[idx].setState(0);
                    gameData.tileSprite.cells[idx].setValue(-1);
            }
        }

        progressStep++;

        if (gameData.pictureSprite != null) {
            gameData.pictureSprite.release();
        }
        gameData.pictureSprite = new ralrarex.android.ui.SpriteSet().init(0);
        gameData.pictureSprite.load(PaletteFactory.loadBytes(1, 17));

        progressStep++;

        if (gameData.bgSprite != null) {
            gameData.bgSprite.release();
        }
        gameData.bgSprite = new ralrarex.android.ui.SpriteSet().init(0);
        gameData.bgSprite.load(PaletteFactory.loadBytes(1, 8));

        progressStep++;

        if (gameData.frameSprite != null) {
            gameData.frameSprite.release();
        }
        gameData.frameSprite = new ralrarex.android.ui.SpriteSet().init(0);
        gameData.frameSprite.load(PaletteFactory.loadBytes(1, 4));

        progressStep++;

        if (gameData.cursorSprite != null) {
            gameData.cursorSprite.release();
        }
        gameData.cursorSprite = new ralrarex.android.ui.SpriteSet().init(0);
        gameData.cursorSprite.load(PaletteFactory.loadBytes(1, 9));

        progressStep++;

        if (gameData.shopSprite != null) {
            gameData.shopSprite.release();
        }
        gameData.shopSprite = new ralrarex.android.ui.SpriteSet().init(0);
        gameData.shopSprite.load(PaletteFactory.loadBytes(1, 12));

        progressStep++;

        if (gameData.dialogSprite != null) {
            gameData.dialogSprite.release();
        }
        gameData.dialogSprite = new ralrarex.android.ui.SpriteSet().init(0);
        gameData.dialogSprite.load(PaletteFactory.loadBytes(1, 14));

        progressStep++;

        if (gameData.textSprites[0] != null) {
            gameData.textSprites[0].release();
        }
        // Labels from resource 11 may read "group<TAB>name,..."; the number chooses the slot in
        // categoryNames and only the text before the first comma is kept. A label with no tab uses
        // its own position as its group. Example: ["3\tFire,x", "Water"] gives groups [3, 1], four
        // slots, categoryNames[3] = "Fire", [1] = "Water", and [0] and [2] left null.
        ResourcePack rp = null;
        gameData.textSprites[0] = new ralrarex.android.ui.SpriteSet().init(0);
        try {
            byte[] dataC = PaletteFactory.loadBytes(1, 11);
            rp = new ResourcePack(dataC);
            gameData.textSprites[0].readLabels(rp);
            String[] groupLabels = new String[gameData.textSprites[0].labelLists[0].length];
            System.arraycopy(gameData.textSprites[0].labelLists[0], 0, groupLabels, 0, groupLabels.length);
            int[] groups = new int[groupLabels.length];
            int gmax = -1;
            for (int i = 0; i < groupLabels.length; i++) {
                groups[i] = i;
                String[] labelC = ralrarex.android.util.StringUtil.split(groupLabels[i], "\t", true);
                if (labelC.length > 1) {
                    // A group number that is not numeric throws NumberFormatException, which ends
                    // loading and sends run to stage 4.
                    groups[i] = Integer.parseInt(labelC[0]);
                    labelC = ralrarex.android.util.StringUtil.split(labelC[1], ",", true);
                    groupLabels[i] = labelC[0];
                }
                if (gmax < groups[i]) {
                    gmax = groups[i];
                }
            }
            // Turns the highest group number into an array length; with no labels gmax stays -1
            // and the array is empty.
            gmax += 1;
            java.lang.String[] tmp2 = new java.lang.String[gmax];
            gameData.categoryNames = tmp2;
            for (int i = 0; i < groups.length; i++) {
                // When two labels share a group number, the later one overwrites the earlier.
                gameData.categoryNames[groups[i]] = groupLabels[i];
            }
            // items and labelLists[0] are resized to the category count before commit, which still
            // reads from rp and so has to run before the finally block releases it.
            gameData.textSprites[0].items = new ralrarex.android.ui.ListItem[gameData.categoryNames.length];
            gameData.textSprites[0].labelLists[0] = new String[gameData.textSprites[0].items.length];
            gameData.textSprites[0].commit(rp);
        } finally {
            // The pack is released even if parsing or commit throws.
            if (rp != null) {
                rp.release();
            }
        }

        progressStep++;

        if (gameData.stampSprite != null) {
            gameData.stampSprite.release();
        }
        gameData.stampSprite = new ralrarex.android.ui.SpriteSet().init(0);
        gameData.stampSprite.load(PaletteFactory.loadBytes(1, 15));

        progressStep++;

        // Resource group 1, id 0 is the pack that holds every text table read below.
        data = PaletteFactory.loadBytes(1, 0);

        progressStep += 1;

        PaletteFactory.setHook(new app.MathHook());
        rp = null;
        try {
            rp = new ResourcePack(data);

            // マニュアル、会話、ニュース
            InputStream is = rp.getInputStream("manual.txt");
            try {
                data = ralrarex.android.util.StreamUtil.readToEnd(is);
                // new String(bytes) decodes with the platform default charset; entries are split
                // on "|" and trimmed. Each stream below is closed in its own finally block.
                gameData.helpLines = ralrarex.android.util.StringUtil.splitTrimmed(new String(data), "|");
            } finally {
                if (is != null) {
                    is.close();
                }
            }

            progressStep++;

            is = rp.getInputStream("talk.txt");
            try {
                data = ralrarex.android.util.StreamUtil.readToEnd(is);
                app.Game.talkLines = ralrarex.android.util.StringUtil.splitTrimmed(new String(data), "|");
            } finally {
                if (is != null) {
                    is.close();
                }
            }

            progressStep++;

            is = rp.getInputStream("news.txt");
            try {
                data = ralrarex.android.util.StreamUtil.readToEnd(is);
                // Each "|"-separated record must hold at least three tab-separated fields, the
                // first numeric; a shorter record or a bad number throws and stops loading.
                String[] tmp = ralrarex.android.util.StringUtil.splitTrimmed(new String(data), "|");
                gameData.tagIds = new int[tmp.length];
                gameData.tagNames = new String[tmp.length];
                gameData.tagValues = new String[tmp.length];
                for (int i = 0; i < tmp.length; i++) {
                    String[] fields = ralrarex.android.util.StringUtil.splitTrimmed(tmp[i], "\t");

                    gameData.tagIds[i] = Integer.parseInt(fields[0]);
                    gameData.tagNames[i] = fields[1];
                    gameData.tagValues[i] = fields[2];
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            progressStep++;

            // イベントテーブル
            java.util.Vector/*<Recipe>*/ recipes = new java.util.Vector/*<Recipe>*/();
            String[] tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "events.txt");
            gameData.recipes = new Recipe[tmp.length];
            for (int i = 0; i < tmp.length; ++i) {
                gameData.recipes[i] = new Recipe(tmp[i]);
                if (gameData.recipes[i].requirements.length == 0 || gameData.recipes[i].requirements[0].length == 0 || gameData.recipes[i].requirements[0][0] != 0) {
                    recipes.addElement(gameData.recipes[i]);
                }
            }
            // copyArray replaces the full array, while visibleRecipes is filled from the instances
            // gathered into the vector before this call.
            gameData.recipes = (Recipe[]) app.Game.copyArray(gameData.recipes, 2);
            gameData.visibleRecipes = new Recipe[recipes.size()];
            for (int i = 0; i < gameData.visibleRecipes.length; ++i) {
                gameData.visibleRecipes[i] = (Recipe) recipes.elementAt(i);
            }

            progressStep++;
            is = rp.getInputStream("evtmsgs.txt");
            try {
                data = ralrarex.android.util.StreamUtil.readToEnd(is);
                app.Game.messageTable = ralrarex.android.util.StringUtil.splitTrimmed(new String(data), "|");
            } finally {
                if (is != null) {
                    is.close();
                }
            }

            progressStep++;
            is = rp.getInputStream("strtbl.txt");
            try {
                data = ralrarex.android.util.StreamUtil.readToEnd(is);
                // Unlike the other tables, these names are split on newlines.
                Recipe.names = ralrarex.android.util.StringUtil.splitTrimmed(new String(data), "\n");
            } finally {
                if (is != null) {
                    is.close();
                }
            }

            progressStep++;

            // Students are built in file order, with their index as id, before copyArray(…, 0)
            // replaces the array.
            gameData.studentDefs = ralrarex.android.util.StringUtil.readTextLines(rp, "charas.txt");
            gameData.students = new app.game.Student[gameData.studentDefs.length];
            for (int i = 0; i < gameData.studentDefs.length; ++i) {
                gameData.students[i] = new app.game.Student(i, gameData.studentDefs[i]);
            }
            gameData.students = (app.game.Student[]) app.Game.copyArray(gameData.students, 0);

            // 主要キャラ
            for (int i = 0; i < gameData.students.length; ++i) {
                // Null entries are skipped; the first student with flag 128 becomes
                // mainCharaIndex, and if none has it the field keeps its previous value.
                if (gameData.students[i] == null) {
                    continue;
                }

                if (gameData.students[i].hasFlag(128)) {
                    gameData.mainCharaIndex = i;
                    break;
                }
            }

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "items.txt");
            gameData.items = new app.game.Research[tmp.length];
            for (int i = 0; i < gameData.items.length; ++i) {
                gameData.items[i] = new app.game.Research(i, tmp[i]);
            }
            // itemsByIndex is indexed by category and sized to the highest category plus one.
            // Entries with category -1 are skipped and a later item with the same category
            // replaces an earlier one. Example: categories 2, -1, 0 give length 3, [0] = third
            // item, [2] = first item, [1] = null.
            int gmax = -1;
            for (int i = 0; i < gameData.items.length; ++i) {
                app.game.Research group = gameData.items[i];
                if (group.category > gmax) {
                    gmax = group.category;
                }
            }
            app.game.Research[] tmp2 = new app.game.Research[gmax + 1];
            gameData.itemsByIndex = tmp2;
            for (int i = 0; i < gameData.items.length; ++i) {
                app.game.Research group = gameData.items[i];
                if (group.category == -1) {
                    continue;
                }

                gameData.itemsByIndex[group.category] = group;
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "recruits.txt");
            gameData.recruits = new app.game.CityQuest[tmp.length];
            for (int i = 0; i < gameData.recruits.length; ++i) {
                gameData.recruits[i] = new app.game.CityQuest(i, tmp[i]);
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "jobs.txt");
            gameData.jobs = new app.game.Expedition[tmp.length];
            for (int i = 0; i < gameData.jobs.length; ++i) {
                gameData.jobs[i] = new app.game.Expedition(i, tmp[i]);
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "banks.txt");
            gameData.banks = new app.game.Facility[tmp.length];
            for (int i = 0; i < gameData.banks.length; ++i) {
                gameData.banks[i] = new app.game.Facility(i, tmp[i]);
                // No break here, so when several banks have flag 2 the last one becomes
                // mainFacility.
                if (gameData.banks[i].hasFlag(2)) {
                    gameData.mainFacility = gameData.banks[i];
                }
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "spots.txt");
            gameData.cityFacilities = new app.game.CityFacility[tmp.length];
            for (int i = 0; i < gameData.cityFacilities.length; ++i) {
                gameData.cityFacilities[i] = new app.game.CityFacility(i, tmp[i]);
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "publicities.txt");
            gameData.cityEvents = new app.game.CityEvent[tmp.length];
            for (int i = 0; i < gameData.cityEvents.length; ++i) {
                gameData.cityEvents[i] = new app.game.CityEvent(i, tmp[i]);
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "serials.txt");
            gameData.cityUpgrades = new app.game.CityUpgrade[tmp.length];
            for (int i = 0; i < gameData.cityUpgrades.length; ++i) {
                gameData.cityUpgrades[i] = new app.game.CityUpgrade(i, tmp[i]);
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "articles.txt");
            gameData.notices = new app.game.Notice[tmp.length];
            for (int i = 0; i < gameData.notices.length; ++i) {
                gameData.notices[i] = new app.game.Notice(i, tmp[i]);
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "awards.txt");
            gameData.missions = new app.game.Mission[tmp.length];
            for (int i = 0; i < gameData.missions.length; ++i) {
                gameData.missions[i] = new app.game.Mission(tmp[i]);
            }
            // As with recipes, students and chips, the parsed array is passed through copyArray
            // with its own type code.
            gameData.missions = (app.game.Mission[]) app.Game.copyArray(gameData.missions, 3);

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "areas.txt");
            gameData.stages = new app.game.Stage[tmp.length];
            for (int i = 0; i < gameData.stages.length; ++i) {
                gameData.stages[i] = new app.game.Stage(i, tmp[i]);
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "themes.txt");
            gameData.facilities2 = new app.game.Facility2[tmp.length];
            for (int i = 0; i < gameData.facilities2.length; ++i) {
                gameData.facilities2[i] = new app.game.Facility2(i, tmp[i]);
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "keywords.txt");
            gameData.ranks = new app.game.Rank[tmp.length];
            for (int i = 0; i < gameData.ranks.length; ++i) {
                gameData.ranks[i] = new app.game.Rank(i, tmp[i]);
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "culture.txt");
            gameData.badges = new app.game.Badge[tmp.length];
            for (int i = 0; i < gameData.badges.length; ++i) {
                gameData.badges[i] = new app.game.Badge(i, tmp[i]);
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "trainings.txt");
            gameData.events = new app.game.Event[tmp.length];
            for (int i = 0; i < gameData.events.length; ++i) {
                gameData.events[i] = new Event(i, tmp[i]);
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "city.txt");
            gameData.plots = new Plot[tmp.length];
            for (int i = 0; i < gameData.plots.length; ++i) {
                gameData.plots[i] = new app.game.Plot(i, tmp[i]);
            }

            progressStep++;

            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "projects.txt");
            gameData.zones = new app.game.CityZone[tmp.length];
            for (int i = 0; i < gameData.zones.length; ++i) {
                gameData.zones[i] = new app.game.CityZone(i, tmp[i]);
            }


            progressStep++;

            // チップ
            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "chips.txt");
            gameData.chips = new app.game.Item[tmp.length];
            for (int i = 0; i < gameData.chips.length; ++i) {
                gameData.chips[i] = new app.game.Item(i, tmp[i]);
            }
            gameData.chips = (app.game.Item[]) app.Game.copyArray(gameData.chips, 1);

            progressStep++;


            // クエスト
            tmp = ralrarex.android.util.StringUtil.readTextLines(rp, "explore_events.txt");
            gameData.quests = new app.game.Quest[tmp.length];
            for (int i = 0; i < gameData.quests.length; ++i) {
                gameData.quests[i] = new app.game.Quest(i, tmp[i]);
            }

            progressStep++;
        } finally {
            if (rp != null) {
                rp.release();
            }
        }
        progressStep++;

        // Sized to the student count only when empty, so existing saved bytes are kept; this
        // depends on students being loaded above.
        if (gameData.saveData.blobs[0].length == 0) {
            gameData.saveData.blobs[0] = new byte[gameData.students.length];
        }
        // Runs only after every sprite set and table has been assigned.
        gameData.finishLoad();
    }

    private final void drawProgress(ralrarex.android.ui.Graphics g, String title, int value, int max) {
        g.beginFrame(true, 48, 48);
        {
            // The modulo wraps MAX_VALUE back to 0, so the counter never turns negative.
            blinkTick = (blinkTick + 1) % Integer.MAX_VALUE;

            // While waitCount is above zero the indicator stays on frame (2, 2); otherwise it
            // alternates between frames 0 and 1.
            if (waitCount > 0) {
                spriteSheet.draw(g, 20, 78, 2, 2);
            } else {
                spriteSheet.draw(g, 20, 78, 2, ((blinkTick / 4) % 2));
            }

            // 進捗バー
            if (max > 0) {
                // Width grows in proportion to progress up to 69 px: 13 of 39 steps gives 13 * 69
                // / 39 = 23 px.
                int width = (value * 69) / max;
                // A 4 px block covers rows 105–108, then 1 px lines recolour rows 104–107, so only
                // row 108 keeps the first colour.
                g.setColor(255, 90, 253);
                g.fillRect(30, 105, width, 4);
                g.setColor(255, 109, 181);
                g.fillRect(30, 104, width, 1);
                g.setColor(254, 156, 246);
                g.fillRect(30, 105, width, 1);
                g.setColor(255, 109, 211);
                g.fillRect(30, 106, width, 1);
                g.setColor(255, 109, 241);
                g.fillRect(30, 107, width, 1);
            }

            // タイトル
            g.setColor(11, 8, 11);
            // The title is drawn after the bar, so it stays on top.
            g.drawString(title, 29, 89);
        }
        g.flush();
    }
    /**
     * Set the first time stage 4 opens the menu; once set, later stage-4 calls do not insert the
     * menu again.
     */
    private MenuScreen currentForm;
    /**
     * Text passed to the menu or to the error dialog in stage 4; update clears it and run sets it
     * on failure.
     */
    private String message2;
    /**
     * Exception caught in run, handed to SaveTransferForm in stage 4.
     */
    private Exception error;
    /**
     * Loading-screen sprites, loaded in update, drawn by render and drawProgress, released in
     * isReady.
     */
    private ralrarex.android.ui.SpriteSet spriteSheet;
    /**
     * Thread running run(); run clears it on every exit.
     */
    private Thread worker;

    public BootForm() {
        super(0);
    }


    /* 内部メソッドの実装 */

    private final void setStage(int stage0) {
        // stageTable has seven rows, so stage0 must be 0..6; the pair selects two entries of
        // Game.labels for show.
        int[] cmd = BootForm.stageTable[stage0];
        show(app.Game.labels[cmd[0]], app.Game.labels[cmd[1]]);
        stage = stage0;
        // Restarts the dot animation for each new stage.
        frameTick = 0;
    }

    @Override
    public final void render(ralrarex.android.ui.Graphics g) {
        super.render(g);
        // Fills the whole screen, then shifts the origin so a 240 × 240 area is centred; on a 480
        // × 800 screen the offset is (120, 280).
        g.setColor(ralrarex.android.ui.Graphics.rgb(70, 28, 142));
        g.fillRect(0, 0, spriteLoader.getWidth(), spriteLoader.getHeight());

        g.translate((spriteLoader.getWidth() - 240) / 2, (spriteLoader.getHeight() - 240) / 2);

        // 背景
        for (int i = 0; i < 310; i += 4) {
                spriteSheet.drawCell(g, i, 0, 0);
        }

        // ステージ
        switch (stage) {

            case 0:
            case 1:
            case 4:
                break;
            case 3: {
                String _title = TextTable.get("認証中");
                for (int i = 4; i < frameTick && waitCount == 0; i += 4) {
                    _title += ".";
                }
                drawProgress(g, _title, 0, 0);
                break;
            }
            case 2: {
                String _title = TextTable.get("ｱﾌﾟﾘ起動中");
                for (int i = 4; i < frameTick && waitCount == 0; i += 4) {
                    _title += ".";
                }
                drawProgress(g, _title, progressStep, progressMax);
                break;
            }
            case 5:

                break;
        }

        g.translate(0, 0);
    }

    @Override
    public final boolean update() throws IOException {
        super.update();
        // These shared references are set before the worker starts, because run and loadGameData
        // use gameData and uiManager.
        gameData = app.Game.getInstance();

        PaletteFactory f;

        uiManager = ralrarex.android.ui.ScreenManager.getInstance();

        loop = app.screen.GameLoop.acquireLock();

        // ゲームデータがないか新規ゲームのとき
        if (!gameData.isLoaded()) {
            PaletteFactory.reset();

            f = null;
            try {
                f = PaletteFactory.openStore(0);
                f.advance();
                f.advance();
                f.advance();
                f.advance();
                f.advance();
            } finally {
                if (f != null) {
                    PaletteFactory.closeStore();
                }
            }

            gameData.initNewGame();
            gameData.save();
        }

        // 未設定の値をリソースから補完する
        int[][] slots = {{6, 2, 4, 1}, {7, 3, 5, 2}, {8, 6, 8, 3}, {9, 7, 9, 4}};
        boolean updated = false;
        for (int i = 0; i < slots.length; i++) {
            int[] slot = slots[i];
            int valueIndex = slot[0];
            int nameIndex = slot[1];
            int textIndex = slot[2];
            int resourceId = slot[3];
            if (gameData.saveData.ints[valueIndex] == -1) {
                try {
                    // Any failure is swallowed, so that slot stays -1 and is tried again the next
                    // time update runs.
                    byte[] bytes = PaletteFactory.loadBytes(0, resourceId);
                    Message decoder = new Message(Game.intSizes, Game.longSizes, Game.stringSizes, Game.blobSizes, Game.childSizes);
                    decoder.parseFrom(bytes);
                    // Year, month and week are packed as year*10000 + month*100 + week, as the
                    // title screen reads them.
                    gameData.saveData.ints[valueIndex] = decoder.ints[0] * 100 * 100 + decoder.ints[1] * 100 + decoder.ints[2];
                    gameData.saveData.strings[textIndex] = String.valueOf(decoder.longs[0]);
                    gameData.saveData.strings[nameIndex] = decoder.strings[0];
                    // The flag lets all filled slots be saved with a single save call.
                    updated = true;
                } catch (Throwable e) {
                }
            }
        }
        if (updated) {
            gameData.save();
        }
        uiManager.init();
        uiManager.start();

        // ローディング背景
        spriteSheet = new ralrarex.android.ui.SpriteSet();
        // Loaded before the first setStage and before the worker starts, because render draws with
        // this sheet from stage 0 onward.
        spriteSheet.load(ralrarex.android.data.ResourceReader.read("load.dat"));

        // タイマー処理
        blinkTick = 0;
        waitCount = 0;
        elapsed = 0;

        // ステージ初期化
        setStage(0);

        message2 = null;
        configData = null;

        // Started last, after every field run reads has been set; update returns true without
        // waiting for it.
        worker = new Thread(this);
        worker.start();

        return true;
    }

    @Override
    public final boolean execute() throws IOException, InterruptedException {
        boolean result;

        super.execute();
        result = true;

        // Flips the debug flag on each call in which key 2 is held.
        if (uiManager.isKeyHeld(2)) {
            ralrarex.urls.UrlConfig.debug = !ralrarex.urls.UrlConfig.debug;
        }
        frameTick = (frameTick + 1) % 16;
        switch (stage) {
            case 0:
            case 1:
            case 2:
            // In stages 0–3 the frame side only sleeps 50 ms while the worker moves forward.
            case 3: {
                Thread.sleep(50);
                break;
            }
            // Stage 4 is where run goes on failure. If headerSprite was loaded, the first call
            // opens the menu with message2; after that, each call cancels the loop and, while key
            // bit 0x800 is down, inserts SaveTransferForm with the caught error.
            case 4: {
                if (currentForm != null) {
                    loop.cancelAll();
                    if ((uiManager.getKeys() & 0x800) != 0) {
                            loop.insert(null, new SaveTransferForm(error));
                    }
                } else if (gameData.headerSprite != null) {
                    currentForm = MenuScreen.create(message2);
                    result = loop.insert(null, currentForm);
                } else {
                    ralrarex.android.ui.MessageDialog d2 = new ralrarex.android.ui.MessageDialog(0, "ｴﾗｰ");
                    d2.setMessage(message2);
                    d2.show();
                    loop.cancelAll();
                    if ((uiManager.getKeys() & 0x800) != 0) {
                            loop.insert(null, new SaveTransferForm(error));
                    }
                }
                break;
            }
            // Resets the screen manager and returns cancelAll's result.
            case 6: {
                String url = ralrarex.urls.UrlConfig.menuUrl;
                ralrarex.android.ui.ScreenManager.reset();
                result = loop.cancelAll();
                break;
            }
            case 5: {
                // Starting from 0, calls with animTick 1 to 11 return early when mode is 2; from
                // the 12th call on, each call pushes gameData.lastMode and sleeps 50 ms.
                animTick = (animTick + 1) % Integer.MAX_VALUE;

                if (animTick < 12 && mode == 2) {
                    return result;
                }
                loop.push(gameData.lastMode);
                Thread.sleep(50);
                break;
            }
        }
        return result;
    }

    @Override
    public final boolean isReady() {
        // Releases the sheet loaded in update and drops the reference; it always returns true.
        super.isReady();
        if (spriteSheet != null) {
            spriteSheet.release();;
        }
        spriteSheet = null;

        return true;
    }

    @Override
    public final void run() {
        // progressMax is 0 until loadGameData sets it, so drawProgress draws no bar before then.
        progressMax = 0;
        progressStep = 0;

        // 初期化
        if (scenes == null) {
            scenes = new java.util.Vector();
            scenes.addElement(new MenuScreen());
            scenes.addElement(new RankForm());
            scenes.addElement(new map.Building());
            scenes.addElement(new map.BuildingRecord());
            scenes.addElement(new map.Soldier());
            scenes.addElement(new map.Magazine());
            scenes.addElement(new map.TileMap());
            scenes.addElement(new map.Tile());
            scenes.addElement(new map.TileGroup());
            scenes.addElement(new map.Cursor());
            scenes.addElement(new map.Town());
            scenes.addElement(new map.Building2());
            scenes.addElement(new map.CommandBatch());
            scenes.addElement(new map.Command());
            scenes.addElement(new section.Section());
            scenes.addElement(new Recipe());
            scenes.addElement(new app.game.Student());
            scenes.addElement(new app.game.Item());
            scenes.addElement(new Research());
            scenes.addElement(new ralrarex.android.ui.SettingsForm());
        }

        try {
            if (stage == 0) {
                try {
                    // 保存データのバージョン更新
                    if (gameData.saveData.ints[0] < 104) {
                        gameData.saveData.ints[0] = 104;
                        gameData.save();
                    }
                    int[] v1 = gameData.saveData.ints;

                    setStage(2);
                } catch (Exception e) {
                    // A failure here sets the message and stage 4 and returns; the outer finally
                    // still clears worker.
                    error = e;
                    message2 = TextTable.get("読み込みに失敗しました。");
                    setStage(4);
                    return;
                }
            }

            int stageCopy = stage;

            // データ読み込み
            if (stage == 2) {
                try {
                    loadGameData();
                    gameData.saveData.ints[5]--;
                    gameData.save();

                } catch (Exception e) {
                    error = e;
                    System.out.println("" + e);
                    message2 = TextTable.get("読み込みに失敗しました。");
                    setStage(4);
                    return;
                }
            }

            try {
                // By default the boot waits 10 ticks of 50 ms, about 500 ms; configData whose
                // second line is a number above 104 skips the wait, and any parse error also skips
                // it.
                waitCount = 10;
                elapsed = 0;

                if (configData != null) {
                    String[] values = ralrarex.android.util.StringUtil.splitTrimmed(new String(configData), "\n");
                    if (Integer.parseInt(values[1]) > 104) {
                        waitCount = 0;
                    }
                }
            } catch (Exception ex) {
                waitCount = 0;
            }
            // An interrupt is ignored and the countdown goes on; holding key 1048576 ends the wait
            // early.
            while (waitCount > 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                waitCount--;
                elapsed++;
                if (uiManager.isKeyHeld(1048576)) {
                    waitCount = 0;
                }
            }
            // Stage 5 lets execute push the last mode.
            setStage(5);
        } finally {
            // Cleared on every exit from run, including the early returns.
            worker = null;
        }
    }

    @Override
    public final String toString() {
        // Includes the current stage number, for example "BootForm:2".
        return new StringBuilder().append("BootForm:").append(stage).toString();
    }
}
