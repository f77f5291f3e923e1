package app.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Game;
import app.game.Student;
import app.viewer.InputHandler;
import app.viewer.ViewerScreen;
import net.pelratra.android.magazine_enL.StartRunner;

/**
 * Issue 11, the field: a new game played by keys from the title shows the office map with its
 * walkers and HUD, the command menu draws over it, and nothing a render, update or execute does
 * throws.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldTest {

    private final StartRunner device = new StartRunner();

    @After
    public void finish() throws Exception {
        device.finish();
    }

    @Test
    public void aNewGameDrawsTheOfficeWithItsStaffWalking() throws Exception {
        device.start();
        device.play("until TitleForm; wait 3000");
        Bitmap title = device.screen();
        // the render faults (printed under the program's debug flag, which start() sets) go to
        // System.err while the field runs
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        Bitmap field;
        Bitmap menu;
        try {
            device.newGame();
            device.run(3000);
            field = device.screen();
            // the command menu over it
            device.play("key SOFT2; until SubForm:2 5; wait 500");
            menu = device.screen();
        } finally {
            System.setErr(stderr);
        }
        assertFalse(err.toString(), err.toString().contains("Exception"));

        // the staff the new game starts with walk in the office, and so do its two keepers
        Game game = Game.getInstance();
        assertNotNull(game.findSoldier(0));
        assertNotNull(game.findSoldier(1));
        int staff = 0;
        for (Student s : game.students) {
            if (s.state == 2) {
                staff++;
                assertNotNull(s.name, game.findSoldier(s.recordId));
                assertNotNull(s.name, s.getEvent());
            }
        }
        assertEquals(2, staff);

        // the map area differs from the title's picture there, and the menu's window from the map
        assertTrue("pixels of the map that differ from the title", differ(title, field) > 100);
        assertTrue("pixels of the menu that differ from the map", differ(field, menu) > 100);
    }

    @Test
    public void theViewStaysInPlaceWhenKnowledgePointsComeIn() throws Exception {
        device.start();
        device.newGame();
        device.run(1000);
        InputHandler view = ViewerScreen.mainPanel;
        int[] before = { view.getX(), view.getY(), view.getWidth(), view.getHeight() };
        // knowledge points (GAME ints[15]), as an exploration's reward brings them in
        Game.getInstance().startScript(new int[] { 3, 4 }, true);
        device.run(1000);
        assertArrayEquals(before, new int[] { view.getX(), view.getY(), view.getWidth(), view.getHeight() });
    }

    /** How many pixels of the upper middle of the screen differ between two screens. */
    private static int differ(Bitmap a, Bitmap b) {
        int differ = 0;
        for (int y = a.getHeight() / 5; y < a.getHeight() / 2; y += 4) {
            for (int x = a.getWidth() / 4; x < a.getWidth() * 3 / 4; x += 4) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    differ++;
                }
            }
        }
        return differ;
    }
}
