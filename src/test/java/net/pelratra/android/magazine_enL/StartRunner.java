package net.pelratra.android.magazine_enL;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.Game;
import ralrarex.android.scene.Task;
import ralrarex.android.scene.TaskRunner;
import ralrarex.urls.UrlConfig;
import savetransfer.SaveServer;

/**
 * The program's start, as a device runs it, under Robolectric: creates the activity Main, lets the
 * program's own game thread run (the main looper is idled and its clock moved on as real time
 * passes), delivers the key presses and touches of a plain text script, saves the requested
 * screens as PNG files and prints the top task after each step. The game thread, the view, the key
 * mapping and the data loading are the program's own code; this class only plays the device.
 *
 * <pre>
 * mvn -q test -Dtest=StartRunner                                   (runs until the title shows: target/screens/title.png)
 * mvn -q test -Dtest=StartRunner -Dscript='until TitleForm; key CONFIRM; wait 500; shot slots'
 * mvn -q test -Dtest=StartRunner -Dscript=path/to/script.txt
 * </pre>
 *
 * The script is a file (when -Dscript names one) or the text itself, one step a line or separated
 * by ';'; '#' starts a comment.
 * <ul>
 * <li>{@code key NAME [ms]}: presses the key and lets it go after ms (default 100). NAME is UP, DOWN,
 * LEFT, RIGHT, CONFIRM (d-pad centre), SOFT1, SOFT2 (the soft keys), BACK, MENU, 0-9, STAR, POUND,
 * F1, or any Android key code name (ENTER, KEYCODE_ENTER).</li>
 * <li>{@code tap X Y}: a touch down and up at view pixel (X, Y), the pixel of the saved PNG.</li>
 * <li>{@code drag X1 Y1 X2 Y2 [ms]}: a touch moved from one pixel to another over ms (default 300).</li>
 * <li>{@code button NAME}: clicks a button of the message box on show: YES, NO, OK, CANCEL.</li>
 * <li>{@code wait MS}: lets the program run.</li>
 * <li>{@code home MS}: leaves the program as the home key does (the activity paused and stopped), lets
 * MS pass, then comes back to it (restarted and resumed).</li>
 * <li>{@code until TEXT [s]}: runs until the top task's name starts with TEXT and no talk is about
 * to open over it (at most s seconds, default -Dtimeout or 120), reading through the talks on the
 * way (CONFIRM) unless TEXT is SubForm:0; fails if it does not.</li>
 * <li>{@code shot NAME}: saves the screen as target/screens/NAME.png.</li>
 * </ul>
 * With no script it runs until the top task is a TitleForm, waits -Dsettle ms (default 3000) and
 * saves target/screens/title.png. Each step after a key or touch lets the program run 200 ms before
 * the top task is printed; a message box on show is printed after it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    /** Milliseconds between two idles of the main looper while the program runs. */
    private static final int STEP_MS = 10;

    private ActivityController<Main> controller;
    private Main activity;
    private TaskRunner runner;
    private Thread game;

    /** Runs the runner outside Maven: the arguments are the script (a file or steps). */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("script", String.join("\n", args));
        }
        Result result = new JUnitCore().run(StartRunner.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> steps = readScript(System.getProperty("script", ""));
        SaveServer server = startSaveServer();
        start();
        try {
            if (steps.isEmpty()) {
                steps.add("until TitleForm");
                steps.add("wait " + Integer.getInteger("settle", 3000));
                steps.add("shot title");
            }
            for (String step : steps) {
                step(step);
                System.out.println(step + "  ->  " + topTask() + dialogText());
            }
        } finally {
            finish();
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * Starts the save transfer's stand-in (stubs/) where -Dmagazine.saveServer points on this
     * machine, so that the start's sends are answered; null when it names another host or the port
     * already serves one.
     */
    private static SaveServer startSaveServer() {
        try {
            java.net.URL url = new java.net.URL(System.getProperty("magazine.saveServer"));
            return url.getHost().equals("127.0.0.1") ? SaveServer.start(url.getPort()) : null;
        } catch (IOException | RuntimeException notStarted) {
            return null;
        }
    }

    // ---- the device

    /** Creates and shows Main, as the launcher does, and gives its window the focus. */
    public void start() {
        // the program's own debug flag: the task runner prints what a task's render throws
        UrlConfig.debug = true;
        controller = Robolectric.buildActivity(Main.class).create();
        activity = controller.get();
        // Main's task runner is a lazily made singleton that the game thread also asks for: it is
        // taken here, before resume starts the game thread, so that the two never race to make it.
        runner = activity.getTaskRunner();
        Thread before = gameThread();
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        game = gameThread();
        if (game == before) {
            throw new AssertionError("Main started no game thread");
        }
    }

    /** Leaves the program as a device does when the activity closes, and waits for its thread. */
    public void finish() throws InterruptedException {
        if (!activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
        for (int i = 0; game.isAlive() && i < 500; i++) {
            run(STEP_MS);
        }
    }

    /** Leaves the program for ms and comes back, as a device does when the user goes home and returns. */
    public void home(long ms) throws InterruptedException {
        controller.pause().windowFocusChanged(false).stop();
        run(ms);
        controller.restart().resume().windowFocusChanged(true);
    }

    /** The newest living thread named "game" (IApplication's game thread), or null. */
    public static Thread gameThread() {
        Thread game = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("game".equals(t.getName()) && t.isAlive() && (game == null || t.getId() > game.getId())) {
                game = t;
            }
        }
        return game;
    }

    /** Lets the program run for ms: the main looper is idled and its clock moved on step by step. */
    public void run(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(STEP_MS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game's view: the one view that IApplication puts on the activity's screen. */
    public View gameView() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The top task's name (its toString(), e.g. "TitleForm:0"), or "-" when there is none. */
    public String topTask() {
        for (int i = 0;; i++) {
            try {
                Task top = runner.getTopTask();
                return top == null ? "-" : top.toString();
            } catch (RuntimeException e) {
                // the game thread changed the task list while it was read: read it again
                if (i >= 10) {
                    return "? (" + e + ")";
                }
            }
        }
    }

    /** The message box on show (MessageDialog shows an AlertDialog), or null. */
    public static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String dialogText() {
        AlertDialog dialog = dialog();
        return dialog == null ? "" : "  [" + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + "]";
    }

    /**
     * Runs until the top task's name starts with the text and it is settled (no talk is about to
     * open over it), reading through the talks (SubForm:0) on the way when the text names another
     * screen; false if it does not within the time.
     */
    public boolean runUntil(String text, int seconds) throws InterruptedException {
        boolean talk = text.equals("SubForm:0");
        int seen = 0;
        for (long waited = 0; waited < seconds * 1000L; waited += 50) {
            String top = topTask();
            // seen on two polls in a row: the game thread may be between taking a talk off its
            // queue and opening it
            seen = top.startsWith(text) && (talk || settled()) ? seen + 1 : 0;
            if (seen == 2) {
                return true;
            }
            if (!game.isAlive()) {
                return false;
            }
            if (!talk && top.equals("SubForm:0")) {
                key(KeyEvent.KEYCODE_DPAD_CENTER, 100);
                run(400);
                waited += 500;
            } else {
                run(50);
            }
        }
        return topTask().startsWith(text) && (talk || settled());
    }

    /**
     * Whether the screen in front has run a frame (a screen raises its talks as it is set up and
     * in its first frame) and no queued talk is about to open over it: Game.tick opens the next
     * one while the field runs, once the one it opened before is closed.
     */
    public boolean settled() {
        try {
            Task top = runner.getTopTask();
            Game g = (Game) field(Game.class, "instance").get(null);
            if (top == null || g == null) {
                return true;
            }
            Task shown = (Task) field(Game.class, "eventScreen").get(g);
            boolean talkToCome = g.eventQueue.size() > 0 && g.awardScreen != null && g.awardScreen.isActive()
                    && (shown == null || !shown.isActive());
            return field(Task.class, "runCount").getInt(top) > 0 && !talkToCome;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // the game thread changed the task list while it was read
            return false;
        }
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** What the view shows now, drawn by the view itself into a bitmap of its size. */
    public Bitmap screen() {
        View view = gameView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves what the view shows as target/screens/NAME.png and returns the file. */
    public File shot(String name) throws IOException {
        File dir = new File("target", "screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Presses a key and lets it go after ms, through the activity as a device's key would come. */
    public void key(int keyCode, long ms) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
        run(ms);
        activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
    }

    /** A touch from (x1, y1) to (x2, y2) over ms, in view pixels, through the view. */
    public void touch(float x1, float y1, float x2, float y2, long ms) throws InterruptedException {
        View view = gameView();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        int moves = (int) (ms / 50);
        for (int i = 1; i <= moves; i++) {
            run(50);
            float f = (float) i / moves;
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * f, y1 + (y2 - y1) * f, 0));
        }
        run(50);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Plays a script (steps separated by ';' or new lines), as -Dscript does. */
    public void play(String script) throws Exception {
        for (String step : readScript(script)) {
            step(step);
        }
    }

    /**
     * From the start to the field of a new game in slot 1, by keys: the title's Start, the empty
     * slot, the new-game screen's start button (its default names), then CONFIRM through the
     * opening conversation until the field is on top.
     */
    public void newGame() throws Exception {
        play("until TitleForm; wait 3000; key CONFIRM; key CONFIRM; until SubForm:37 10; key UP 30; key CONFIRM");
        for (int i = 0; i < 20 && !topTask().startsWith("GameForm"); i++) {
            step("key CONFIRM");
        }
        if (!runUntil("GameForm", 10)) {
            throw new AssertionError("no field after a new game: the top task is " + topTask() + dialogText());
        }
    }

    // ---- the script

    public static List<String> readScript(String script) throws IOException {
        File file = new File(script);
        String text = !script.isEmpty() && file.isFile()
                ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : script;
        List<String> steps = new ArrayList<String>();
        for (String line : text.split("\n")) {
            int hash = line.indexOf('#');
            for (String step : (hash >= 0 ? line.substring(0, hash) : line).split(";")) {
                if (!step.trim().isEmpty()) {
                    steps.add(step.trim());
                }
            }
        }
        return steps;
    }

    public void step(String step) throws Exception {
        String[] w = step.split("\\s+");
        switch (w[0]) {
        case "key":
            key(keyCode(w[1]), w.length > 2 ? Long.parseLong(w[2]) : 100);
            run(200);
            break;
        case "tap":
            touch(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[1]), Float.parseFloat(w[2]), 0);
            run(200);
            break;
        case "drag":
            touch(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]),
                    w.length > 5 ? Long.parseLong(w[5]) : 300);
            run(200);
            break;
        case "button":
            AlertDialog dialog = dialog();
            if (dialog == null) {
                throw new AssertionError("'" + step + "': no message box on show");
            }
            String b = w[1].toUpperCase();
            dialog.getButton(b.equals("NO") ? AlertDialog.BUTTON_NEGATIVE
                    : b.equals("CANCEL") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE).performClick();
            run(200);
            break;
        case "wait":
            run(Long.parseLong(w[1]));
            break;
        case "home":
            home(Long.parseLong(w[1]));
            run(200);
            break;
        case "until":
            int seconds = w.length > 2 ? Integer.parseInt(w[2]) : Integer.getInteger("timeout", 120);
            if (!runUntil(w[1], seconds)) {
                throw new AssertionError("'" + step + "': the top task is " + topTask()
                        + (game.isAlive() ? "" : " and the game thread has ended") + dialogText());
            }
            break;
        case "shot":
            System.out.println("saved " + shot(w[1]).getPath());
            break;
        case "read":
            // the talks on show (SubForm:0) and those about to open are read through, a CONFIRM a
            // page
            run(500);
            for (int i = 0; i < 400 && (topTask().equals("SubForm:0") || !settled()); i++) {
                if (topTask().equals("SubForm:0")) {
                    key(KeyEvent.KEYCODE_DPAD_CENTER, 100);
                    run(400);
                } else {
                    run(50);
                }
            }
            break;
        default:
            throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /** The Android key code of a script key name. */
    public static int keyCode(String name) {
        switch (name.toUpperCase()) {
        case "UP":
            return KeyEvent.KEYCODE_DPAD_UP;
        case "DOWN":
            return KeyEvent.KEYCODE_DPAD_DOWN;
        case "LEFT":
            return KeyEvent.KEYCODE_DPAD_LEFT;
        case "RIGHT":
            return KeyEvent.KEYCODE_DPAD_RIGHT;
        case "CONFIRM":
            return KeyEvent.KEYCODE_DPAD_CENTER;
        case "SOFT1":
            return KeyEvent.KEYCODE_SOFT_LEFT;
        case "SOFT2":
            return KeyEvent.KEYCODE_SOFT_RIGHT;
        default:
            String n = name.toUpperCase();
            int code = KeyEvent.keyCodeFromString(n.startsWith("KEYCODE_") ? n : "KEYCODE_" + n);
            if (code == KeyEvent.KEYCODE_UNKNOWN) {
                throw new IllegalArgumentException("unknown key: " + name);
            }
            return code;
        }
    }
}
