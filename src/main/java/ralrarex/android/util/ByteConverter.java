package ralrarex.android.util;

/**
 * Converts raw bytes to numbers, big-endian (the byte order StreamUtil writes).
 */
public final class ByteConverter {

    private ByteConverter() {
    }

    /**
     * @param bytes 8 bytes, the most significant first
     * @return the long they hold
     */
    public static long toLong(byte[] bytes) {
        long value = 0L;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[i] & 0xFFL);
        }
        return value;
    }
}
