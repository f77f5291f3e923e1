/*
 * Starts the application, runs its task loop and handles any failure that escapes it. mainLoop
 * sets up the screen manager, URL and viewer state, pushes the initial task, and loads the
 * soft-key and text tables from a resource pack. It then ticks the GameLoop runner until no tasks
 * remain. The shared static screen and countdown let that loop clear a screen after a run of
 * frames in modes 3 or 0. If a Throwable escapes, the loop shows a dialog, logs the error to save
 * data when a crash report exists, and may run a SaveTransferForm before calling terminate.
 */
package net.pelratra.android.magazine_enL;

import android.os.Bundle;

import app.Game;
import app.screen.GameLoop;
import app.screen.SaveTransferForm;
import app.viewer.ViewerScreen;

import ralrarex.android.data.PaletteFactory;
import ralrarex.android.scene.TaskRunner;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.TaskAbortException;
import ralrarex.android.util.ResourcePack;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextTable;
import ralrarex.urls.UrlConfig;

/**
 * An application class.
 */
public class Main extends IApplication {

    /**
     * The current screen, shared statically; set it through setScreen so that countdown and the
     * channel 0 volume are updated with it.
     */
    public static Screen screen;

    /**
     * Frames left before mainLoop clears the screen; setScreen resets it to 20, and mainLoop
     * decrements it only while the screen's mode is 3 or 0.
     */
    public static int countdown;

    /**
     * The Constructor.
     */
    public Main() {
        attach(this);
    }

    /**
     * Sets the screen; sound channel 0 is muted while a screen is set.
     *
     * @param screen the screen
     */
    public static void setScreen(Screen screen) {
        Game game = Game.getInstance();
        SoundPlayer sound = SoundPlayer.getInstance();
        Main.screen = screen;
        Main.countdown = 20;
        if (Main.screen == null) {
            // Restores channel 0 from saved slot 3 scaled by 51; for example, a setting of 5 gives
            // 255 and 0 gives 0.
            sound.setVolume(0, game.saveData.ints[3] * 51);
        } else {
            sound.setVolume(0, 0);
        }
    }

    /**
     * Returns the screen.
     *
     * @return the screen
     */
    public static Screen getScreen() {
        return screen;
    }

    @Override
    protected final void mainLoop() {
        // Nonzero means the error form runs after a failure; the catch block clears it when key
        // bit 0x800 is not set.
        int transfer = 1;
        Game game = Game.getInstance();
        ScreenManager screenMgr = ScreenManager.getInstance();

        // Initializes the screen manager.
        screenMgr.setBackColor(Graphics.rgb(70, 28, 142));

        // Acquires the task runner and pushes the initial task.
        GameLoop runner = GameLoop.acquireLock();
        screenMgr.setApplication(this);
        UrlConfig.initUrls();
        ViewerScreen.initialize();
        // The task is pushed before the loop, so the runner holds at least one task when the loop
        // is entered.
        runner.push(game.initialTask);

        // Reads and sets the text data.
        {
            // Declared outside the try so the finally block can release the pack whether reading
            // succeeds or fails.
            ResourcePack res = null;
            try {
                res = new ResourcePack(PaletteFactory.create(1, 0));
                String[] texts = StringUtil.readTextLines(res, "softkey.txt");
                // readTextLines returns null when the resource is absent, and then this table is
                // left unset.
                if (texts != null) {
                    String[][] encoded = new String[texts.length][];
                    for (int i = 0; i < encoded.length; i++) {
                        encoded[i] = StringUtil.split(texts[i], "\t", false);
                    }
                    TextTable.setSoftKeys(encoded);
                }
                texts = StringUtil.readTextLines(res, "text.txt");
                if (texts != null) {
                    String[][] encoded = new String[texts.length][];
                    for (int i = 0; i < encoded.length; i++) {
                        // Turns the two-character sequence backslash-n into a real newline before
                        // splitting, so text entries can hold line breaks.
                        texts[i] = StringUtil.replaceAll(texts[i], "\\n", "\n");
                        encoded[i] = StringUtil.split(texts[i], "\t", false);
                    }
                    TextTable.setTexts(encoded);
                }
            } catch (Exception e) {
            } finally {
                if (res != null) {
                    res.release();
                }
            }
        }

        try {
            // Enters the continual main process.
            while (runner.getTaskCount() > 0) {
                try {
                    if (false) {
                        throw (TaskAbortException) null;
                    }
                    int targetFps = runner.getTargetFps();
                    runner.tick();
                    runner.setFrameRate(targetFps);
                } catch (TaskAbortException e) {
                }
                if (screen != null && (screen.getMode() == 3 || screen.getMode() == 0)) {
                    // The decrement follows the test, so from 20 the screen is cleared on the 21st
                    // qualifying frame; setScreen(null) then restores the channel 0 volume.
                    if (countdown-- <= 0) {
                        setScreen(null);
                    }
                }
            }
        } catch (Throwable e) {
            if (UrlConfig.debug) {
                e.printStackTrace();
            }
            if (game.crashReport == null) {
                // Shows an error message.
                MessageDialog dlg = new MessageDialog(0, "\uff74\uff97\uff70");
                dlg.setMessage("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
                dlg.show();
                // Skips the transfer form unless flag 0x800 is set.
                if ((screenMgr.getKeys() & 0x800) == 0) {
                    transfer = 0;
                }
            } else {
                String taskList = "";
                // Lists each task still queued in the runner, one per line, after the error text.
                for (int i = 0; i < runner.getTaskCount(); i++) {
                    taskList += runner.getTask(i) + "\n";
                }
                // Appends the error and the task list to log slot 10.
                game.saveData.strings[10] += e.toString() + ":" + taskList;
                // Keeps only the last 1024 characters; for example, a 1100-character log loses its
                // first 76.
                if (game.saveData.strings[10].length() > 1024) {
                    game.saveData.strings[10] = game.saveData.strings[10].substring(game.saveData.strings[10].length() - 1024);
                }
                try {
                    // A failed save is ignored so the dialog is still shown.
                    game.save();
                } catch (Exception e2) {
                }
                // Shows an error message.
                MessageDialog dlg = new MessageDialog(0, "\uff74\uff97\uff70");
                dlg.setMessage("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
                dlg.show();
                // Skips the transfer form unless flag 0x800 is set.
                if ((screenMgr.getKeys() & 0x800) == 0) {
                    transfer = 0;
                }
            }
            if (transfer != 0) {
                // Replaces all tasks with a form for the error.
                runner.cancelAll();
                runner.insert(null, new SaveTransferForm(e));
                while (runner.getTaskCount() > 0) {
                    try {
                        runner.tick();
                    } catch (Exception e2) {
                    }
                }
            }
        }

        // Reached both when the task loop ends normally and after error handling.
        terminate();
    }

    @Override
    public final void stopLoop() {
        GameLoop runner = GameLoop.acquireLock();
        runner.stop();
    }

    // Android Activity methods -----------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final TaskRunner getTaskRunner() {
        GameLoop runner = GameLoop.acquireLock();
        return runner;
    }
}
