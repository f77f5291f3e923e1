/*
 * Draws a strip of the panel background along the bottom of its own bounds, with the screen
 * manager's first soft-key label on the left and its second on the right. Geometry and state come
 * only from the setters. Nothing is drawn while hidden or while offsetY is zero or less. Touches
 * are routed here only while visible, and onGesture ignores them.
 */
package app.viewer;

import ralrarex.android.gesture.BaseGestureHandler;
import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.ResourcePack;

/**
 * The soft-key bar under the main panel. It spans the screen; ViewerScreen sets how much of its
 * bottom the bar takes (offsetY) and its state: 0 normal, 1 compact, 2 hidden (the main panel
 * fills the screen).
 */
public final class BottomBar extends BaseGestureHandler {

    /**
     * Static, so one skin is shared by every bar; isLoaded only reports whether load has run.
     */
    private static SpriteSet skin;

    public boolean visible = true;
    private int state;
    private int offsetY;
    private int x;
    private int y;
    private int width;
    private int height;
    private int scale = 100;

    private BottomBar() {
    }

    public static BottomBar create() {
        return new BottomBar();
    }

    public static void load(ResourcePack pack) {
        SpriteSet set = new SpriteSet();
        set.load(pack);
        skin = set;
    }

    public final boolean isLoaded() {
        return skin != null;
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int state) {
        this.state = state;
        // Only state 2 hides; states 0 and 1 both draw and receive gestures.
        this.visible = state != 2;
    }

    public final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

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

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        // setOrigin keeps the gesture handler's origin in step with the stored drawing position.
        setOrigin(x, y);
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Draws the bar in the bottom offsetY pixels with the two soft-key labels.
     */
    @Override
    public void onRender(Graphics g) {
        if (!this.visible || this.offsetY <= 0) {
            return;
        }
        // Example: y 0, height 320, offsetY 40 give top 280, so the strip covers rows 280 to 319.
        int top = this.y + this.height - this.offsetY;
        g.setColor(InputHandler.background);
        g.fillRect(this.x, top, this.width, this.offsetY);
        g.setColor(Graphics.rgb(30, 30, 30));
        // softKeyLabels must hold at least two entries, or indexing fails.
        String[] labels = ScreenManager.getInstance().softKeyLabels;
        g.drawString(labels[0], this.x + 4, top + 2, 0);
        g.drawString(labels[1], this.x + this.width - 4, top + 2, 4);
    }

    @Override
    protected void onGesture(GestureEvent event) {
    }

    @Override
    public void onReset() {
        // Restores state and visibility only; offsetY, size, position and scale keep their values.
        this.state = 0;
        this.visible = true;
    }

    @Override
    public boolean shouldHandle() {
        return this.visible;
    }
}
