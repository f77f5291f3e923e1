/*
 * Draws into a 40 by 40 Image through its Graphics and reads the pixels back from the Bitmap
 * behind it. After translate(10, 10) and a clip of (0, 0, 10, 10), a red fill covering the whole
 * image can land only in image pixels 10 to 19 on each axis. So (15, 15) turns red, while (5, 5)
 * and (25, 25) keep the black background.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {

    @Test
    public void drawsIntoAnImageThroughOriginAndClip() {
        Image image = Image.create(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 40, 40);

        // the origin moves what follows, and the clip is given in the moved coordinates
        g.translate(10, 10);
        g.setClip(0, 0, 10, 10);
        g.setColor(255, 0, 0);
        // In translated coordinates, -10 to 29 covers the whole image, so only the clip limits the
        // red area.
        g.fillRect(-10, -10, 40, 40);
        g.resetClip();

        Bitmap b = (Bitmap) image.getBitmap();
        assertEquals(Color.RED, b.getPixel(15, 15));
        assertEquals(Color.BLACK, b.getPixel(5, 5));
        assertEquals(Color.BLACK, b.getPixel(25, 25));

        // text really draws
        g.translate(0, 0);
        g.setColor(255, 255, 255);
        g.drawString("Mag", 2, 22);
        int lit = 0;
        for (int y = 20; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                // Any pixel that is not pure black counts, so blended edge pixels of the text are
                // counted as well.
                if (b.getPixel(x, y) != Color.BLACK) {
                    lit++;
                }
            }
        }
        assertTrue(lit > 0);
    }
}
