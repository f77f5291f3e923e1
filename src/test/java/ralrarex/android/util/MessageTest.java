/*
 * Round-trips Message through toByteArray and parseFrom. A message with a child, ints including a
 * negative one, longs, strings including an empty one, and a byte blob must parse back into a
 * fresh Message with equal values. Parsing into a template keeps the template's array lengths. The
 * three saved ints fill only its two slots, and its one long, which is absent from the saved
 * bytes, stays 5. Bytes whose count has been raised past the data must make parseFrom throw
 * IOException.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class MessageTest {

    @Test
    public void writtenMessageParsesBack() throws IOException {
        Message child = new Message(null, new int[] { 7 }, null, new String[] { "inner" }, null);
        // The -1 and the empty string check that negative ints and zero-length strings come back
        // unchanged.
        Message m = new Message(new Message[] { child }, new int[] { 2026, 4, -1 }, new long[] { 1234567890123L },
                new String[] { "Town", "" }, new byte[][] { { 1, 2, 3 } });

        Message back = new Message();
        back.parseFrom(m.toByteArray());

        assertArrayEquals(new int[] { 2026, 4, -1 }, back.ints);
        assertArrayEquals(new long[] { 1234567890123L }, back.longs);
        assertArrayEquals(new String[] { "Town", "" }, back.strings);
        assertArrayEquals(new byte[] { 1, 2, 3 }, back.blobs[0]);
        // The child is written and read as a nested Message, so its own int and string must come
        // back through the parent.
        assertEquals(7, back.children[0].ints[0]);
        assertEquals("inner", back.children[0].strings[0]);
    }

    @Test
    public void parsingKeepsTheTemplateSizesAndRejectsABadCount() throws IOException {
        // a template's arrays keep their length: values beyond it are dropped, missing ones kept
        Message saved = new Message(null, new int[] { 1, 2, 3 }, null, null, null);
        Message template = new Message(null, new int[] { 9, 9 }, new long[] { 5 }, null, null);
        template.parseFrom(saved.toByteArray());
        assertArrayEquals(new int[] { 1, 2 }, template.ints);
        assertArrayEquals(new long[] { 5 }, template.longs);

        // A fresh copy of the saved bytes, so the edit below leaves the earlier parse untouched.
        byte[] bytes = saved.toByteArray();
        bytes[19] = 100; // the int chunk's count, past the bytes that follow
        try {
            new Message().parseFrom(bytes);
            fail();
        } catch (IOException expected) {
        }
    }
}
