/*
 * Checks that store 0 keeps its records across a close and a reopen. A fresh store gets five
 * records through advance(), and record 1 is then filled through writeBytes. The test reads it
 * back in two ways, the store's own calls and loadBytes(0, 1), and both must return the same three
 * bytes while record 2 stays empty. Writing an empty array afterwards leaves record 1 with length
 * 0.
 */
package ralrarex.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.TestApp;

@RunWith(RobolectricTestRunner.class)
public class PaletteFactoryTest {

    @Test
    public void storeKeepsARecordAcrossAReopen() {
        Robolectric.buildActivity(TestApp.class).create();

        // as BootForm sets up a new game: system record, two save slots, two suspend slots
        PaletteFactory.reset();
        PaletteFactory store = PaletteFactory.openStore(0);
        for (int i = 0; i < 5; i++) {
            store.advance();
        }
        PaletteFactory.closeStore();

        byte[] save = { 10, 20, 30 };
        PaletteFactory.writeBytes(1, save);

        store = PaletteFactory.openStore(0);
        // Five advance() calls on the reset store give five records, so the count is 5 after the
        // reopen.
        assertEquals(5, store.count());
        assertEquals(3, store.recordSize(1));
        assertEquals(0, store.recordSize(2));
        assertArrayEquals(save, store.readRecord(1));
        PaletteFactory.closeStore();
        assertArrayEquals(save, PaletteFactory.loadBytes(0, 1));

        // deleting a slot (TitleForm) empties it
        PaletteFactory.writeBytes(1, new byte[0]);
        assertEquals(0, PaletteFactory.loadBytes(0, 1).length);
    }
}
