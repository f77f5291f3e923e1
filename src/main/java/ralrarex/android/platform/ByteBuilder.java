package ralrarex.android.platform;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte buffer that can hand out a part of what was written.
 */
public class ByteBuilder extends ByteArrayOutputStream {

    public ByteBuilder() {
    }

    /**
     * @param offset the first byte
     * @param length the number of bytes
     * @return a copy of length bytes from offset
     */
    public synchronized byte[] slice(int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(buf, offset, part, 0, length);
        return part;
    }
}
