package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The stream utility class.
 */
public final class StreamUtil {

    /**
     * Writes a 32bit floating-point number to the specified stream.
     *
     * @param stream the output stream
     * @param value the value
     * @throws IOException if an I/O error occurs
     */
    public static void writeFloat(OutputStream stream, float value) throws IOException {
        // The float is stored as its raw IEEE 754 bit pattern, so readInt followed by
        // Float.intBitsToFloat restores it exactly, NaN payloads included.
        writeInt(stream, Float.floatToIntBits(value));
    }

    /**
     * Writes a 32bit integer to the specified stream.
     *
     * @param stream the output stream
     * @param value the value
     * @throws IOException if an I/O error occurs
     */
    public static void writeInt(OutputStream stream, int value) throws IOException {
        // Big-endian: the most significant byte goes first, so 0x01020304 is written as 01 02 03
        // 04, matching the order readInt reassembles.
        stream.write((byte)((value >> 24) & 0xff));
        stream.write((byte)((value >> 16) & 0xff));
        stream.write((byte)((value >> 8) & 0xff));
        stream.write((byte)((value >> 0) & 0xff));
    }

    /**
     * Writes a 64bit integer to the specified stream.
     *
     * @param stream the output stream
     * @param value the value
     * @throws IOException if an I/O error occurs
     */
    public static void writeLong(OutputStream stream, long value) throws IOException {
        // Eight bytes, most significant first, the same big-endian layout readLong expects.
        stream.write((byte)((value >> 56) & 0xff));
        stream.write((byte)((value >> 48) & 0xff));
        stream.write((byte)((value >> 40) & 0xff));
        stream.write((byte)((value >> 32) & 0xff));
        stream.write((byte)((value >> 24) & 0xff));
        stream.write((byte)((value >> 16) & 0xff));
        stream.write((byte)((value >> 8) & 0xff));
        stream.write((byte)((value >> 0) & 0xff));
    }

    /**
     * Writes a string to the specified stream.
     *
     * @param stream the output stream
     * @param value the value
     */
    public static void writeString(OutputStream stream, String value) throws IOException {
        // Uses the platform default charset, while readString guesses the charset from the bytes;
        // the round trip holds only when that guess matches the default. The byte count, not the
        // char count, becomes the length prefix.
        writeBytes(stream, value.getBytes(), true);
    }

    /**
     * Writes a 16bit integer to the specified stream.
     *
     * @param stream the output stream
     * @param value the value
     */
    public static void writeShort(OutputStream stream, short value) throws IOException {
        // Two bytes, high byte first; readShort sign-extends them back through the short cast.
        stream.write((byte)((value >> 8) & 0xff));
        stream.write((byte)((value >> 0) & 0xff));
    }

    /**
     * Writes a Boolean value to the specified stream.
     *
     * @param stream the output stream
     * @param value the value
     */
    public static void writeBoolean(OutputStream stream, boolean value) throws IOException {
        // Written as 1 or 0; readBoolean treats only 1 as true, so any other byte reads back as
        // false.
        stream.write((byte)(value ? 1 : 0));
    }

    /**
     * Writes a byte array to the specified stream.
     *
     * @param stream the output stream
     * @param array the array
     * @param writeLength true to write the length of the array first
     */
    public static void writeBytes(OutputStream stream, byte[] array, boolean writeLength) throws IOException {
        if (writeLength) {
            // The prefix is a 4-byte big-endian int, the form readAllBytesWithLength reads back.
            writeInt(stream, array.length);
        }
        if (array.length > 0) {
            stream.write(array);
        }
    }

    /**
     * Reads a byte array with prepending its length.
     *
     * @param stream the input stream
     */
    public static byte[] readAllBytesWithLength(InputStream stream) {
        // A negative or corrupt length prefix makes readFully fail at the array allocation, and a
        // huge one allocates that many bytes up front.
        return readFully(stream, readInt(stream));
    }

    /**
     * Reads a full block of data.
     *
     * @param stream the input stream
     * @param blockSize the block size to read
     * @throws EOFException if reached the end of the stream
     */
    public static byte[] readFully(InputStream stream, int blockSize) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // A negative blockSize throws NegativeArraySizeException here, which rethrow passes on
            // unchanged. Zero returns an empty array without touching the stream.
            byte[] data = new byte[blockSize];
            int requestedRead = blockSize;
            int len = 0;
            while (len < requestedRead) {
                // A stream may return fewer bytes than asked, so the loop keeps reading until the
                // block is full or the stream ends.
                int readcount = stream.read(data, 0, requestedRead - len);
                if (readcount < 0) {
                    break;
                }
                len += readcount;
                if (readcount > 0) {
                    buf.write(data, 0, readcount);
                }
            }
            // A short stream is an error, not a partial result: reading 4 bytes from a stream
            // holding 3 throws EOFException with "request[4] read[3]".
            if (len < requestedRead) {
                throw new EOFException("request[" + requestedRead + "] read[" + len + "]");
            }
            return buf.toByteArray();
        } catch (Throwable e) {
            // Checked exceptions such as IOException and EOFException leave this method undeclared
            // but unwrapped, so callers can still catch them by type.
            throw rethrow(e);
        }
    }

    /**
     * Reads all bytes from the stream until it reaches the end.
     *
     * @param stream the input stream
     */
    public static byte[] readToEnd(InputStream stream) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            while (true) {
                // Reads until read returns -1. A zero-length read just loops again.
                int readcount = stream.read(data, 0, data.length);
                if (readcount < 0) {
                    break;
                }
                if (readcount > 0) {
                    buf.write(data, 0, readcount);
                }
            }
            return buf.toByteArray();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static byte readByte(InputStream stream) {
        return readFully(stream, 1)[0];
    }

    public static short readShort(InputStream stream) {
        byte[] bytes = readFully(stream, 2);
        // Masking with 0xFF stops sign extension of each byte before shifting; bytes FF FE give
        // (short)0xFFFE = -2.
        return (short)(((bytes[0] & 0xFF) << 8) | ((bytes[1] & 0xFF) << 0));
    }

    public static int readInt(InputStream stream) {
        byte[] bytes = readFully(stream, 4);
        // Inverse of writeInt; without the masks, a byte such as 0x80 would smear 1-bits into the
        // higher bytes.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | ((bytes[3] & 0xFF) << 0);
    }

    public static long readLong(InputStream stream) {
        return ByteConverter.toLong(readFully(stream, 8));
    }

    public static boolean readBoolean(InputStream stream) {
        // Only exactly 1 counts as true.
        return readFully(stream, 1)[0] == 1;
    }

    public static String readString(InputStream stream) {
        // The charset is guessed from the bytes rather than fixed, so the same bytes decode the
        // same way whatever platform wrote them.
        return StringUtil.decodeBytes(readAllBytesWithLength(stream));
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the compiler accept any Throwable as T. Nothing is cast at
        // runtime, so the original exception propagates as is. The return type lets callers write
        // "throw rethrow(e)".
        throw (T) thrown;
    }
}
