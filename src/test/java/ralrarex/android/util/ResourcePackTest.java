/*
 * Builds a resource pack in memory and checks that ResourcePack and StringUtil read it back. pack
 * writes a header of a zero, the data length and the entry count, then names, offsets, sizes and
 * one zero flag per entry, and finally a data block of length-prefixed bodies.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ResourcePackTest {

    /** A pack as tools/pack.py writes it: header, names, offsets, sizes, flags, data. */
    static byte[] pack(String[] names, byte[][] bodies) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        int[] offsets = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Offsets count from the start of the data block and point at each body's length
            // prefix; bodies of 3 and 7 bytes give offsets 0 and 7.
            offsets[i] = d.size();
            d.writeInt(bodies[i].length);
            d.write(bodies[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(0);
        // The data length includes the four-byte prefixes.
        o.writeInt(d.size());
        o.writeInt(names.length);
        for (String name : names) {
            o.writeInt(name.getBytes("UTF-8").length);
            o.write(name.getBytes("UTF-8"));
        }
        for (int offset : offsets) {
            o.writeInt(offset);
        }
        for (byte[] body : bodies) {
            o.writeInt(body.length);
        }
        o.write(new byte[names.length]);
        o.write(data.toByteArray());
        return out.toByteArray();
    }

    @Test
    public void readsTheTextTablesAsMainDoes() throws IOException {
        byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
        ResourcePack res = new ResourcePack(pack(new String[] { "softkey.txt", "text.txt", "img0.png" },
                new byte[][] { "A\tB".getBytes("UTF-8"), "x\ty\nz\tw".getBytes("UTF-8"), png }));

        String[] lines = StringUtil.readTextLines(res, "text.txt");
        // The body "x\ty\nz\tw" splits at its newline into two lines.
        assertArrayEquals(new String[] { "x\ty", "z\tw" }, lines);
        // names match without regard to case; a .gif name finds the .png entry
        assertArrayEquals(png, res.readBytes("IMG0.gif"));
        // The size is the four body bytes, without the prefix.
        assertEquals(4, res.getSize("img0.png"));
        assertNull(res.readBytes("missing.txt"));
        assertNull(StringUtil.readTextLines(res, "missing.txt"));
    }
}
