package app.viewer;

import app.screen.BaseScene;
import app.screen.GameLoop;
import ralrarex.android.gesture.BaseGestureHandler;
import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.gesture.HitRegion;
import ralrarex.android.gesture.RegionStyle;
import ralrarex.android.scene.Task;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.ResourcePack;

/**
 * The main panel's input: the key bit masks the screens poll, plus the touch regions the screens
 * register while they draw. A region id of 0x10000 or more binds a scene setting (upper 16 bits
 * the setting, lower 16 bits the value it takes when tapped); ids 16 to 23 stand for the key bits
 * 1 << id (16 left, 17 up, 18 right, 19 down, 20 confirm); any other id is a command id.
 * Regions live for one frame: the scene registers them in render, onRender matches the touch
 * against them and clears them for the next frame.
 */
public final class InputHandler extends BaseGestureHandler {

    private static InputHandler instance;
    private static SpriteSet skin;

    private static final int CONFIRM_ID = 20;
    private static final int CLICK = 5;
    private static final int DOWN = 0;
    private static final int CELL_SELECT = 9;

    public static int background;
    public static boolean wideMode;

    private int x;
    private int y;
    private int width = 240;
    private int height = 240;
    private int scale = 100;

    /** Key bits and command ids produced by taps, handed to the scene in the next frame. */
    private int tapKeys;
    private int heldKeys;
    private int command = -1;
    private int pendingKeys;
    private int pendingHeld;
    private int pendingCommand = -1;

    private InputHandler() {
    }

    public static InputHandler create() {
        instance = new InputHandler();
        return instance;
    }

    public static InputHandler current() {
        return instance;
    }

    /**
     * Loads the panel's sprites from the system pack; without them the panel still works.
     */
    public static void load(ResourcePack pack) {
        SpriteSet set = new SpriteSet();
        set.load(pack);
        skin = set;
    }

    public final boolean isLoaded() {
        return skin != null;
    }

    // ---- key queries (keys of the device OR'ed with the keys produced by taps) ----

    public static boolean isPressed(int mask) {
        return (instance != null && (instance.tapKeys & mask) != 0) || ScreenManager.getInstance().isKeyPressed(mask);
    }

    public static boolean isRepeat(int mask) {
        return (instance != null && (instance.tapKeys & mask) != 0) || ScreenManager.getInstance().isKeyRepeated(mask);
    }

    public static boolean isHeld(int mask) {
        return (instance != null && (instance.heldKeys & mask) != 0) || ScreenManager.getInstance().isKeyHeld(mask);
    }

    /**
     * True while a finger is down on the region of this kind and id.
     */
    public final boolean isPressed(int kind, int id) {
        return isPointerAt(id, kind);
    }

    /**
     * True in the frame a key of the mask goes up; a tap counts as press and release at once.
     */
    public static boolean wasReleased(int mask) {
        if (instance == null) {
            return false;
        }
        return (instance.tapKeys & mask) != 0 || ScreenManager.getInstance().isKeyReleased(mask);
    }

    /**
     * True when the region with this command id was tapped in the last frame.
     */
    public static boolean isTapped(int id) {
        return instance != null && instance.command == id;
    }

    /**
     * The keys down now, device and touch together; 0 when nothing is pressed.
     */
    public static int getState() {
        return ScreenManager.getInstance().getKeys() | (instance != null ? instance.heldKeys | instance.tapKeys : 0);
    }

    /**
     * Drops the touch presses of this frame (taps on the regions), so one tap does not act twice.
     * The keys, and the taps queued for the next frame, stay: screens consume while they draw, and
     * the frame's keys are taken before its drawing and read by the next execute.
     */
    public static void consume() {
        if (instance != null) {
            instance.tapKeys = 0;
            instance.command = -1;
        }
    }

    /**
     * Drops presses, held touches and the registered regions.
     */
    public static void reset() {
        consume();
        if (instance != null) {
            instance.heldKeys = 0;
            instance.pendingKeys = 0;
            instance.pendingCommand = -1;
            instance.pendingHeld = 0;
        }
        ScreenManager.getInstance().resetInput();
        clear();
    }

    public static void setBackground(int color) {
        background = color;
    }

    public static void setWideMode(boolean wide) {
        wideMode = wide;
    }

    // ---- regions (registered on the current panel while a scene draws) ----

    /**
     * A plain button: a tap on it confirms.
     */
    public static void addRegion(Graphics g, int x, int y, int w, int h) {
        addRegion(g, 0, x, y, w, h, CONFIRM_ID, null);
    }

    public static void addRegion(Graphics g, int kind, int x, int y, int w, int h, int id) {
        addRegion(g, kind, x, y, w, h, id, null);
    }

    /**
     * Registers a region of the given kind (its draw layer) at x, y in the scene's coordinates.
     */
    public static void addRegion(Graphics g, int kind, int x, int y, int w, int h, int id, RegionStyle style) {
        if (instance == null) {
            return;
        }
        instance.addRegion(id, g.getOriginX() + x, g.getOriginY() + y, w, h, kind, style);
    }

    /**
     * Draws frame `frame` of an image strip of square cells and makes it a region.
     */
    public static void addSpriteButton(Graphics g, int x, int y, Image strip, int frame, int id) {
        int size = strip.getHeight();
        g.drawRegion(strip, x, y, frame * size, 0, size, size);
        addRegion(g, 0, x, y, size, size, id, null);
    }

    public static void addSpriteButton(Graphics g, int x, int y, SpriteSet sprite, int frame, int id) {
        addSpriteButton(g, 0, x, y, sprite, frame, id, null);
    }

    /**
     * Draws frame `frame` of the sprite's first animation at x, y and makes its bounds a region.
     */
    public static void addSpriteButton(Graphics g, int kind, int x, int y, SpriteSet sprite, int frame, int id, RegionStyle style) {
        sprite.draw(g, x, y, 0, frame);
        int[] rect = sprite.animations[0].getFrame(frame, 0);
        addRegion(g, kind, x + rect[6], y + rect[7], rect[4], rect[5], id, style);
    }

    /**
     * The whole panel becomes one region: a tap anywhere confirms.
     */
    public static void registerFullScreen() {
        registerFullScreen(0, CONFIRM_ID, null);
    }

    public static void registerFullScreen(int kind, int id) {
        registerFullScreen(kind, id, null);
    }

    /**
     * The whole panel becomes one region of the given kind: a tap anywhere acts as id (20
     * confirms, 3 goes back).
     */
    public static void registerFullScreen(int kind, int id, RegionStyle style) {
        if (instance != null) {
            instance.addRegion(id, 0, 0, instance.width * 100 / instance.scale, instance.height * 100 / instance.scale, kind, style);
        }
    }

    /**
     * Removes all regions registered so far in this frame.
     */
    public static void clear() {
        if (instance != null) {
            instance.clearActiveRegions();
        }
    }

    /**
     * Removes the registered regions whose ids lie in first..last.
     */
    public static void clearRegions(int first, int last) {
        if (instance == null) {
            return;
        }
        int count = instance.getActiveRegionCount();
        HitRegion[] kept = new HitRegion[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            HitRegion r = instance.getActiveRegion(i);
            if (r.id < first || r.id > last) {
                kept[n++] = r;
            }
        }
        instance.clearActiveRegions();
        for (int i = 0; i < n; i++) {
            instance.addRegion(kept[i].id, kept[i].x, kept[i].y, kept[i].width, kept[i].height, kept[i].cellY, kept[i].style);
        }
    }

    // ---- panel geometry (pixels on the device screen) ----

    public final void setScale(int scale) {
        this.scale = scale;
        setZoom(scale);
    }

    public final int getBaseSize() {
        return this.scale;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        setOrigin(x, y);
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    // ---- BaseGestureHandler ----

    /**
     * Matches the touch of this frame against the regions the scene registered, hands the
     * resulting keys to the next frame, and clears the regions.
     */
    @Override
    public void onRender(Graphics g) {
        this.tapKeys = this.pendingKeys;
        this.heldKeys = this.pendingHeld;
        this.command = this.pendingCommand;
        this.pendingKeys = 0;
        this.pendingHeld = 0;
        this.pendingCommand = -1;
        beginGestureFrame();
        // Regions are sorted by z order; the topmost one gets the touch first. processRegion is
        // false for a region missed as for one hit that consumes the touch: only the latter stops it.
        for (int i = getActiveRegionCount() - 1; i >= 0; i--) {
            HitRegion r = getActiveRegion(i);
            if (!processRegion(r) && r.consumes(1) && r.x <= cellX && cellX < r.x + r.width && r.y <= cellY && cellY < r.y + r.height) {
                break;
            }
        }
        endGestureFrame();
        clearActiveRegions();
    }

    @Override
    protected void onGesture(GestureEvent event) {
        Task top = GameLoop.acquireLock().getTopTask();
        if (event.region == null || (top instanceof BaseScene && !((BaseScene) top).isAllowed(event))) {
            return;
        }
        int id = event.region.id;
        if (event.type == DOWN && id >= 16 && id < 24) {
            this.pendingHeld |= 1 << id;
        }
        if (event.type == CELL_SELECT && id >= 0x10000 && top instanceof BaseScene) {
            ((BaseScene) top).applySetting(id, event.dx);
        }
        if (event.type != CLICK) {
            return;
        }
        EffectManager.getInstance().spawn(this, event.x, event.y, event.region, null);
        if (id >= 0x10000) {
            BaseScene scene = top instanceof BaseScene ? (BaseScene) top : null;
            // A tap on the value already chosen confirms it; otherwise it chooses the value.
            if (scene != null && scene.readSetting(id, 0) != (id & 0xFFFF)) {
                scene.applySetting(id, id & 0xFFFF);
            } else {
                this.pendingKeys |= 1 << CONFIRM_ID;
            }
        } else if (id >= 16 && id < 24) {
            this.pendingKeys |= 1 << id;
        } else {
            this.pendingCommand = id;
        }
    }

    @Override
    public void onReset() {
        reset();
    }

    @Override
    public boolean shouldHandle() {
        return this.active;
    }
}
