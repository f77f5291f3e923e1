/*
 * Sets up a one-time scene holding two panels and lays them out for the device orientation, the ad
 * banner and the side panel's mode. It also draws the effects queued in EffectManager over the
 * panels. initialize must run first: it creates the singleton, records whether the size disagrees
 * with the reported orientation, loads both panels' data from one resource pack and adds them as
 * children. updateLayout resizes and positions both panels and drops the effects of any panel
 * whose size changed. render draws the children, then each effect by its type, then removes
 * finished effects.
 */
package app.viewer;

import android.graphics.Matrix;

import app.Game;
import app.screen.AwardScreen;
import app.screen.GameLoop;
import ralrarex.android.ads.AdBanner;
import ralrarex.android.data.ResourceReader;
import ralrarex.android.gesture.SceneHelper;
import ralrarex.android.scene.Task;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.util.ResourcePack;
import map.Soldier;

public final class ViewerScreen
  extends SceneHelper
{
  protected static ViewerScreen instance;
  public static InputHandler mainPanel;
  public static BottomBar sidePanel;
  protected boolean reversed;
  
  private ViewerScreen() {}
  
  public static void initialize()
  {
    if (instance == null)
    {
      instance = new ViewerScreen();
      
      IApplication app = IApplication.getInstance();
      if (!app.isLandscape())
      {
        // reversed is true when the reported width and height contradict the reported orientation,
        // for example portrait with width greater than height; updateLayout compares against this
        // to tell which axis to stack along.
        instance.reversed = (app.getWidth() > app.getHeight() ? true : false);
      }
      else
      {
        instance.reversed = (app.getWidth() < app.getHeight() ? true : false);
      }
      ScreenManager.getInstance().addScreen(instance);
      
      ResourcePack pack = null;
      // Any exception while reading or loading is caught and ignored, the panels are still created
      // below, and finally releases the pack whether or not loading completed.
      try
      {
        pack = new ResourcePack(ResourceReader.read("system.dat"));
        
        InputHandler.load(pack);
        BottomBar.load(pack);
      }
      catch (Exception ignored) {}
      finally
      {
        if (pack != null) {
          pack.release();
        }
      }
      // The panels are stored in static fields because updateLayout, render and renderOverlay
      // reach them there.
      instance.children.add(mainPanel = InputHandler.create());
      instance.children.add(sidePanel = BottomBar.create());
    }
  }
  
  @Override
  public final void updateLayout()
  {
    Game game = Game.getInstance();
    ScreenManager screen = ScreenManager.getInstance();
    EffectManager effects = EffectManager.getInstance();
    GameLoop loop = GameLoop.acquireLock();
    Task task = loop.getTask(0);
    if (!screen.isTopReady()) {
      screen.getTopHeight();
    }
    if (!screen.isBottomReady()) {
      screen.initBottom();
    }
    IApplication app = IApplication.getInstance();
    
    int appWidth = app.getWidth();
    int appHeight = app.getHeight();
    
    int screenWidth = ScreenManager.getScreenHeight();
    int mainHeight = screen.getMainHeight();
    // available: the length used for stacking the panels, chosen by orientation
    int available;
    // The first branch runs when the current match between size and orientation differs from what
    // initialize recorded. For example, if initialize saw portrait 480x800 (reversed false) and
    // the app now reports portrait 800x480, width > height picks this branch, so available becomes
    // 800.
    if (((!this.reversed) && (
      (!app.isLandscape()) ? appWidth > appHeight : appWidth < appHeight)) || ((this.reversed) && (
      (!app.isLandscape()) ? appWidth < appHeight : appWidth > appHeight)))
    {
      mainHeight = screenWidth;
      available = appWidth;
    }
    else
    {
      available = appHeight;
      // After either branch, appHeight holds the cross length, so available is always compared
      // with the other dimension.
      appHeight = appWidth;
    }
    // The banner height comes off only when the stacking length is the longer side; for example,
    // available 800 against 480 loses the banner height from both available and mainHeight.
    if (available > appHeight)
    {
      available -= AdBanner.getAdHeight();
      mainHeight -= AdBanner.getAdHeight();
    }
    int scale = app.getScale();
    
    // With scale 100, uiScale is 240 and the side panel gets 240*100/320 = 75, about three
    // quarters of the main scale after integer truncation.
    int uiScale = scale * 240 / 100;
    mainPanel.setScale(scale);
    sidePanel.setScale(uiScale * 100 / 320);
    
    // Sizes are captured before resizing so the end of the method can tell whether a panel changed
    // and its effects must go.
    int mainW = mainPanel.getWidth();
    int mainH = mainPanel.getHeight();
    int sideW = sidePanel.getWidth();
    int sideH = sidePanel.getHeight();
    
    int baseSize = mainPanel.getBaseSize();
    int left = sidePanel.getBaseSize();
    
    mainPanel.setSize(baseSize * 240 / 100, baseSize * 240 / 100);
    sidePanel.setSize(mainPanel.getWidth(), mainHeight);
    
    // Every threshold derives from the side panel's base size; with base 100, minGap is 160, gap1
    // is 65 and gap2 is 40.
    int minGap = left * 160 / 100;
    
    int gap1 = left * 65 / 100;
    
    int gap2 = left * 40 / 100;
    
    // topGap is the space left above the main panel once it takes baseSize*2.4; with available 800
    // and height 480, topGap is 320.
    int topGap = available - mainPanel.getHeight();
    
    int mode = sidePanel.getState();
    // Mode 2 is forced when topGap is below gap2 and mode 1 when it is below minGap. Otherwise the
    // mode comes from save slot 15, or 0 without save data; with topGap 320 and minGap 160, the
    // saved value is used.
    if (topGap < gap2) {
      mode = 2;
    } else if (topGap < minGap) {
      mode = 1;
    } else {
      mode = (game.saveData != null && game.saveData.ints != null) ? game.saveData.ints[15] : 0;
    }
    if (mode != sidePanel.getState()) {
      sidePanel.setState(mode);
    }
    // Mode 0 raises the panel by minGap. Mode 1 uses topGap minus the top height, capped at gap1;
    // for example, 120 - 40 = 80 is capped to 65. Any other mode uses 0.
    int offset = minGap;
    if (mode != 0) {
      if (mode == 1)
      {
        offset = topGap - screen.getTopHeight();
        offset = offset < gap1 ? offset : gap1;
      }
      else
      {
        offset = 0;
      }
    }
    sidePanel.setOffsetY(offset);
    
    // The overlay is shown for mode 2, when the panel plus offset and top height overflow the
    // available length, or while the loop is paused. It is only set when the value changes.
    boolean overlay = false;
    if (mode == 2) {
      overlay = true;
    } else if (mainPanel.getHeight() + offset + screen.getTopHeight() > available) {
      overlay = true;
    }
    if (loop.isPaused()) {
      overlay = true;
    }
    if (overlay != screen.isOverlayVisible()) {
      screen.setOverlayVisible(overlay);
    }
    // Screen sizes are read again after the mode change, and the banner height is removed under
    // the same condition used earlier.
    screenWidth = ScreenManager.getScreenHeight();
    int screenHeight = screen.getMainHeight();
    if (available > appHeight) {
      screenHeight -= AdBanner.getAdHeight();
    }
    if (mode == 2)
    {
      mainPanel.setSize(screenWidth, screenHeight);
      mainPanel.setPosition(0, 0);
    }
    else
    {
      // Outside mode 2, the panel fills the height above the offset, capped at baseSize*3.1 unless
      // the task priority is 2, and its bottom sits offset above the screen bottom. For example,
      // screenHeight 800, offset 160 and base 100 give height 310 and y = 800 - (160 + 310) = 330.
      int maxHeight = baseSize * 310 / 100;
      mainPanel.setHeight(screenHeight - offset);
      if ((task.getPriority() != 2) && 
        (mainPanel.getHeight() > maxHeight)) {
        mainPanel.setHeight(maxHeight);
      }
      mainPanel.setPosition((screenWidth - mainPanel.getWidth()) / 2, screenHeight - (offset + mainPanel.getHeight()));
    }
    sidePanel.setSize(screenWidth, screenHeight);
    sidePanel.setPosition((screenWidth - sidePanel.getWidth()) / 2, 0);
    // A negative offset in mode 1, when topGap is below the top height, can push the panel above
    // the screen, so its top edge is pinned to 0.
    if (mainPanel.getY() < 0) {
      mainPanel.setPosition(mainPanel.getX(), 0);
    }
    // Effects are placed relative to their source panel, so a panel whose size changed loses its
    // active effects.
    if ((sideW != sidePanel.getWidth()) || (sideH != sidePanel.getHeight())) {
      effects.removeFor(sidePanel);
    }
    if ((mainW != mainPanel.getWidth()) || (mainH != mainPanel.getHeight())) {
      effects.removeFor(mainPanel);
    }
  }
  
  @Override
  public final void render(Graphics g)
  {
    ScreenManager screen = ScreenManager.getInstance();
    EffectManager effects = EffectManager.getInstance();
    
    // Clears to black and clips to the screen before the children and effects are drawn.
    g.clear(0, 0, 0);
    g.setClip(0.0F, 0.0F, screen.getWidth(), screen.getHeight());
    
    super.render(g);
    // draw the active effects, then drop the finished ones
    for (int i = 0; i < effects.effects.size; i++) {
      // Each effect is drawn in its own try, so an exception from one, such as data of an
      // unexpected type, skips only that effect.
      try
      {
        Effect effect = (Effect)effects.effects.items[i];
        float zoom = effect.source.getZoom() / 100.0F;
        

        // step advances every 50 ms; for example, an effect started 400 ms ago is at step 8.
        int step = (int)(System.currentTimeMillis() - effect.startTime) / 50;
        if (effect.type == 0)
        {
          Object[] parts = (Object[])effect.data;
          Image sheet = (Image)parts[0];
          float[] rect = (float[])parts[1];
          // Type 0 data is an image plus six floats: the size in [0] and [1], and a source
          // rectangle in [2] to [5], rounded to ints. Alpha p = 160 - 18*step stays positive up to
          // step 8 (16), while the image grows by 2.5*step and stays centred by shifting half the
          // growth.
          int p = 160 - step * 18;
          if (p > 0)
          {
            float s = 2.5F * step * zoom;
            
            float x = effect.source.getOriginX() + effect.offsetX * zoom;
            float y = effect.source.getOriginY() + effect.offsetY * zoom;
            
            x -= s / 2.0F;
            y -= s / 2.0F;
            
            float rectX = rect[0] * zoom;
            float rectY = rect[1] * zoom;
            
            g.setBlend(1, p, 255 - p);
            g.drawImage(sheet, x, y, rectX + s, rectY + s, (int)(rect[2] + 0.5F), (int)(rect[3] + 0.5F), (int)(rect[4] + 0.5F), (int)(rect[5] + 0.5F));
            

            // Resets the blend after the faded draw so later drawing is not tinted.
            g.setBlend(0, 255, 0);
          }
        }
        else if (effect.type == 1)
        {
          Game game = Game.getInstance();
          // Type 1 takes frame data from animation 81: [1] is the image index, [2] to [5] the
          // source rectangle (with [4] and [5] also the drawn size), and [6] and [7] an offset.
          // Alpha 180 - 20*step lasts through step 8.
          int[] shape = game.sprites.animations[81].getFrame(1, 0);
          int p = 180 - step * 20;
          if (p > 0)
          {
            float s = step * 3 * zoom;
            
            float x = effect.source.getOriginX() + (effect.offsetX + shape[6]) * zoom;
            float y = effect.source.getOriginY() + (effect.offsetY + shape[7]) * zoom;
            
            x -= s / 2.0F;
            y -= s / 2.0F;
            
            float rectX = shape[4] * zoom;
            float rectY = shape[5] * zoom;
            
            g.setBlend(1, p, 255 - p);
            g.drawImage(game.sprites.images[shape[1]], x, y, rectX + s, rectY + s, shape[2], shape[3], shape[4], shape[5]);
            

            g.setBlend(0, 255, 0);
          }
        }
        else if (effect.type == 2)
        {
          Game game = Game.getInstance();
          Soldier soldier = (Soldier)effect.data;
          if (soldier.isActive()) {
            if ((game.unitSprites.length != -1) && 
              (soldier.pathLength > 0))
            {
              int[] move = null;
              for (int j = 0; 
                  j < soldier.pathLength; j++) {
                // Uses the first path entry whose kind is 1; [3] to [6] of that entry feed the
                // character draw.
                if (soldier.paths[j][0] == 1)
                {
                  move = soldier.paths[j];
                  break;
                }
              }
              if (move != null)
              {
                // Alpha 128 - 15*step lasts through step 8, while the scale 2 + 0.3*step grows
                // from 2.0 to 4.4.
                int p = 128 - step * 15;
                if (p > 0)
                {
                  int[] cells = soldier.getBounds();
                  if (cells != null)
                  {
                    Matrix mtx = g.getMatrix();
                    boolean clipOn = g.isClipEnabled();
                    
                    float s = 2.0F + step * 0.3F;
                    try
                    {
                      float z = game.hud.zoom / 100.0F;
                      
                      // The matrix scales by the source zoom and moves to the source origin. It
                      // then grows by s around the character's centre (half the bound height above
                      // move[6]), scales by the HUD zoom about the origin, and shifts down by the
                      // HUD height share freed by that zoom.
                      Matrix m = new Matrix();
                      m.postScale(zoom, zoom);
                      m.postTranslate(effect.source.getOriginX(), effect.source.getOriginY());
                      
                      float cx = effect.source.getOriginX() + (int)(move[5] * zoom);
                      float cy = effect.source.getOriginY() + (int)((move[6] - cells[3] / 2) * zoom);
                      m.postScale(s, s, cx, cy);
                      
                      m.postScale(z, z, effect.source.getOriginX(), effect.source.getOriginY());
                      m.postTranslate(0.0F, zoom * (AwardScreen.hudHeight * (1.0F - z)));
                      
                      g.setMatrix(m);
                      g.setBlend(1, p, 255 - p);
                      g.setClip(true);
                      
                      game.drawCharacter(g, move[5], move[6], move[3], move[4], soldier);
                      
                      g.setBlend(0, 255, 0);
                    }
                    finally
                    {
                      // Restoring clip and matrix in finally keeps a failed character draw from
                      // leaving later effects transformed.
                      g.setClip(clipOn);
                      g.setMatrix(mtx);
                    }
                  }
                }
              }
            }
          }
        }
      }
      catch (Exception e) {}
    }
    // Finished effects are removed only after the draw loop, backwards so that removeAt does not
    // skip entries.
    for (int i = effects.effects.size - 1; i >= 0; i--) {
      if (((Effect)effects.effects.items[i]).isFinished()) {
        effects.effects.removeAt(i);
      }
    }
  }
  
  @Override
  public final void renderOverlay(Graphics g)
  {
    // The overlay is drawn only while the side panel is visible and at least one panel has loaded.
    if ((sidePanel.visible) && ((sidePanel.isLoaded()) || (mainPanel.isLoaded()))) {
      super.renderOverlay(g);
    }
  }
}
