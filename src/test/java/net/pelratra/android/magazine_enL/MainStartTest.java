/*
 * Starts the program under Robolectric through StartRunner, waits for the title screen and checks
 * that it stays on top and is drawn with more than one colour. The finally block finishes the
 * device whether or not an assertion fails.
 */
package net.pelratra.android.magazine_enL;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    @Test
    public void startedFromMainTheProgramShowsTheTitleScreen() throws Exception {
        StartRunner device = new StartRunner();
        device.start();
        try {
            // runUntil polls for up to 120 seconds; the message adds any message box on show.
            assertTrue("the top task is " + device.topTask() + StartRunner.dialogText(), device.runUntil("TitleForm", 120));
            // Two more seconds check that the title stays on top.
            device.run(2000);
            assertTrue(device.topTask(), device.topTask().startsWith("TitleForm"));

            // not blank: more than a hundredth of the screen differs from its commonest colour
            Bitmap screen = device.screen();
            int w = screen.getWidth();
            int h = screen.getHeight();
            int[] pixels = new int[w * h];
            screen.getPixels(pixels, 0, w, 0, 0, w, h);
            Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
            int most = 0;
            for (int p : pixels) {
                // merge returns the colour's new count, so most ends as the commonest colour's
                // count.
                int n = counts.merge(p, 1, Integer::sum);
                most = Math.max(most, n);
            }
            // For example, on a 240 by 320 screen (76800 pixels), more than 768 must differ.
            assertTrue(counts.size() + " colours, " + most + " of " + pixels.length + " pixels alike",
                    pixels.length - most > pixels.length / 100);
        } finally {
            device.finish();
        }
    }
}
