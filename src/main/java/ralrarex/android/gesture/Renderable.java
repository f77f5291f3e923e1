package ralrarex.android.gesture;

import ralrarex.android.ui.Graphics;

/**
 * Something that draws itself with a Graphics (every scene.Task).
 */
public interface Renderable {

	void render(Graphics g);
}
