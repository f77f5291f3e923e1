/*
 * Static helpers that split and join shorts, ints and longs as big-endian halves, and that test,
 * set or clear bit flags. The split methods return a shared static array, so each call overwrites
 * the array returned by the previous call of the same method.
 */
package ralrarex.android.util;

public final class BitUtil {
    private static byte[] byteBuffer = new byte[2];

    private static short[] shortBuffer = new short[2];
    
    private static int[] intBuffer = new int[2];
    
    public static short[] splitInt(int i) {
        // The (short) cast keeps only the low 16 bits, so 0xFFFF1234 gives {-1, 0x1234}.
        shortBuffer[0] = (short)((i & 0xFFFF0000) >> 16);
        shortBuffer[1] = (short)(i & 0xFFFF);
        return shortBuffer;
    }
    
    public static byte[] toByteArray(short i) {
        byteBuffer[0] = (byte)((i & 0xFF00) >> 8);
        byteBuffer[1] = (byte)(i & 0x00FF);
        return byteBuffer;
    }
    
    public static short toShort(byte high, byte low) {
        // Masking with 0xff stops sign extension: high 0x12 with low (byte)0x80 gives 0x1280, not
        // -128.
        return (short)(((high & 0xff) << 8) | (low & 0xff));
    }
    
    public static long toLong(int high, int low) {
        // The masks keep low's sign bits out of the high word: toLong(1, -1) is 0x1FFFFFFFF.
        return ((((long)high) & 0xFFFFFFFFL) << 32) | (((long)low) & 0xFFFFFFFFL);
    }
    
    public static int[] splitLong(long i) {
        intBuffer[0] = (int)((i & 0xffffffff00000000L) >> 32);
        intBuffer[1] = (int)(i & 0x00000000ffffffffL);
        return intBuffer;
    }
    
    public static boolean hasFlag(int i, int flag) {
        return (i & flag) != 0;
    }
    
    public static int union(int i, int taisho) {
        return i | taisho;
    }
    
    public static int andNot(int i, int taisho) {
        return (i & ~taisho);
    }
}
