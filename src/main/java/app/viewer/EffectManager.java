/*
 * Keeps one shared list of active visual effects, each tied to the gesture handler that spawned
 * it, and recycles Effect objects. spawn reuses a pooled Effect that is not in the active list, or
 * creates one and adds it to the pool, then initialises it and makes it active. removeFor drops
 * the active effects of one source.
 */
package app.viewer;

import ralrarex.android.gesture.BaseGestureHandler;
import ralrarex.android.gesture.HitRegion;
import ralrarex.android.util.ObjectList;

public final class EffectManager
{
  protected static EffectManager instance;
  public ObjectList effects = new ObjectList();
  private ObjectList pending = new ObjectList();
  
  public static EffectManager getInstance()
  {
    return instance != null ? instance : (EffectManager.instance = new EffectManager());
  }
  
  private EffectManager() {}
  
  public final Effect spawn(BaseGestureHandler src, float x, float y, HitRegion region, Object data)
  {
    // reuse a pooled effect that is not currently active
    Effect e = null;
    for (int i = 0; i < this.pending.size; i++) {
      e = (Effect)this.pending.items[i];
      if (!this.effects.contains(e)) {
        break;
      }
      // Clearing e here means that if every pooled effect is already active, the loop ends with
      // null and a new Effect is created and pooled.
      e = null;
    }
    if (e == null) {
      this.pending.add(e = new Effect());
    }
    e.init(src, x, y, region, data);
    this.effects.add(e);
    return e;
  }
  
  public final void removeFor(BaseGestureHandler src)
  {
    // Walks backwards so that removeAt shifting later items down cannot skip the element after a
    // removed one.
    for (int i = this.effects.size - 1; i >= 0; i--) {
      if (((Effect)this.effects.items[i]).source == src) {
        this.effects.removeAt(i);
      }
    }
  }
}
