/*
 * A tree-shaped message holding five optional arrays (child messages, ints, longs, strings and
 * byte blobs), with its own binary form. toByteArray writes a chunk count of 5, then for each type
 * 0 to 4 its id, its element count and its elements. Children, strings and blobs are written as
 * length-prefixed byte arrays, and parseFrom reads that layout back. Constructors copy the arrays
 * they are given, with children copied recursively. Parsing fills arrays that already exist
 * instead of replacing them.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Message {
    public int[] ints;
    public long[] longs;
    public String[] strings;
    public byte[][] blobs;
    public Message[] children;

    public Message() {
    }

    /**
     * Copies every array of callMessage; with null, every field stays null. readFrom uses this
     * constructor to start each child from the child already at the same index.
     */
    private Message(Message callMessage) {
        if (callMessage != null) {
            this.setInts(callMessage.ints);
            this.setLongs(callMessage.longs);
            this.setStrings(callMessage.strings);
            this.setBlobs(callMessage.blobs);
            this.setChildren(callMessage.children);
        }
    }
    
    public Message(Message[] childmes, int[] intmes, long[] longmes, String[] stringmes, byte[][] blobmes) {
        this.setInts(intmes);
        this.setLongs(longmes);
        this.setStrings(stringmes);
        this.setBlobs(blobmes);
        this.setChildren(childmes);
    }

    private void readFrom(InputStream data) throws IOException {
        // Chunks may arrive in any order, and each begins with a type id and a count that
        // readCount checks.
        int chunks = StreamUtil.readInt(data);
        for (int i = 0; i < chunks; i++) {
            int messageType = StreamUtil.readInt(data);
            int count = readCount(data);

            if (messageType == 0) { // Message
                if (this.children == null) {
                    // An existing children array keeps its length. Children past that length are
                    // still read, so the stream stays in step, but they are dropped. The same rule
                    // holds for the other four types.
                    this.children = new Message[count];
                }
                for (int j = 0; j < count; j++) {
                    Message newMessage = new Message(j < this.children.length ? this.children[j] : null);
                    byte[] t = StreamUtil.readAllBytesWithLength(data);
                    newMessage.parseFrom(t);
                    if (0 <= j && j < children.length) {
                        this.children[j] = newMessage;
                    }
                }
            } else if (messageType == 1) { // Int
                if (this.ints == null) {
                    this.ints = new int[count];
                }
                for (int j = 0; j < count; j++) {
                    int t = StreamUtil.readInt(data);
                    if (0 <= j && j < ints.length) {
                        this.ints[j] = t;
                    }
                }
            } else if (messageType == 2) { // Long
                if (this.longs == null) {
                    this.longs = new long[count];
                }
                for (int j = 0; j < count; j++) {
                    long t = StreamUtil.readLong(data);
                    if (0 <= j && j < this.longs.length) {
                        this.longs[j] = t;
                    }
                }
            } else if (messageType == 3) { // String
                if (this.strings == null) {
                    this.strings = new String[count];
                }
                for (int j = 0; j < count; j++) {
                    byte[] t = StreamUtil.readAllBytesWithLength(data);
                    if (0 <= j && j < this.strings.length) {
                        // For strings to round-trip, StringUtil.decodeBytes has to undo
                        // String.getBytes(), which writeTo uses with the platform default charset.
                        this.strings[j] = StringUtil.decodeBytes(t);
                    }
                }
            } else if (messageType == 4) { // Blob
                if (this.blobs == null) {
                    this.blobs = new byte[count][];
                }
                for (int j = 0; j < count; j++) {
                    byte[] t = StreamUtil.readAllBytesWithLength(data);
                    if (0 <= j && j < this.blobs.length) {
                        this.blobs[j] = t;
                    }
                }
            }
        }
    }

    /**
     * ByteArrayInputStream.available() is the exact number of bytes left. A count above it cannot
     * be genuine for these element kinds, so allocation is capped by the input size: a count of
     * 1000000 on a 40-byte stream throws IOException.
     */
    private static int readCount(InputStream data) throws IOException {
        int count = StreamUtil.readInt(data);
        if (count < 0 || count > data.available()) {
            throw new IOException("invalid element count: " + count);
        }
        return count;
    }

    private void writeTo(OutputStream data) throws IOException {
        // All five chunks are always written. A null array is written as count 0, and parsing that
        // into a fresh Message gives an empty array rather than null.
        int kindCount = 5;
        StreamUtil.writeInt(data, kindCount);
        for (int type = 0; type < kindCount; type++) {
            StreamUtil.writeInt(data, type);
            StreamUtil.writeInt(data, ((type == 0 && this.children != null) ? this.children.length
                    : (type == 1 && this.ints != null) ? this.ints.length
                            : (type == 2 && this.longs != null) ? this.longs.length
                                    : (type == 3 && this.strings != null) ? this.strings.length
                                            : (type == 4 && this.blobs != null) ? this.blobs.length : 0));

            if (type == 0) { // Message
                if (this.children != null) {
                    for (int j = 0; j < this.children.length; j++) {
                        // Elements must not be null here: a null child or string throws
                        // NullPointerException.
                        byte[] t = this.children[j].toByteArray();
                        StreamUtil.writeBytes(data, t, true);
                    }
                }
            } else if (type == 1) { // Int
                if (this.ints != null) {
                    for (int j = 0; j < this.ints.length; j++) {
                        StreamUtil.writeInt(data, this.ints[j]);
                    }
                }
            } else if (type == 2) { // Long
                if (this.longs != null) {
                    for (int j = 0; j < this.longs.length; j++) {
                        StreamUtil.writeLong(data, this.longs[j]);
                    }
                }
            } else if (type == 3) { // String
                if (this.strings != null) {
                    for (int j = 0; j < this.strings.length; j++) {
                        byte[] t = this.strings[j].getBytes();
                        StreamUtil.writeBytes(data, t, true);
                    }
                }
            } else if (type == 4) { // Blob
                if (this.blobs != null) {
                    for (int j = 0; j < this.blobs.length; j++) {
                        StreamUtil.writeBytes(data, this.blobs[j], true);
                    }
                }
            }
        }
    }

    /**
     * Each setter stores a fresh copy, so later edits to the caller's array do not reach this
     * message.
     */
    private void setInts(int[] intmes) {
        this.ints = null;
        if (intmes != null) {
            this.ints = new int[intmes.length];
            System.arraycopy(intmes, 0, this.ints, 0, this.ints.length);
        }
    }

    private void setLongs(long[] longmes) {
        this.longs = null;
        if (longmes != null) {
            this.longs = new long[longmes.length];
            System.arraycopy(longmes, 0, this.longs, 0, this.longs.length);
        }
    }

    private void setStrings(String[] stringmes) {
        this.strings = null;
        if (stringmes != null) {
            this.strings = new String[stringmes.length];
            System.arraycopy(stringmes, 0, this.strings, 0, this.strings.length);
        }
    }

    /**
     * Children are deep-copied through the copy constructor, which recurses down the whole tree; a
     * null element becomes a Message with every field null.
     */
    private void setChildren(Message[] childmes) {
        this.children = null;
        if (childmes != null) {
            this.children = new Message[childmes.length];
            for (int i = 0; i < this.children.length; i++) {
                this.children[i] = new Message(childmes[i]);
            }
        }
    }

    private void setBlobs(byte[][] blobmes) {
        this.blobs = null;
        if (blobmes != null) {
            this.blobs = new byte[blobmes.length][];
            for (int i = 0; i < this.blobs.length; i++) {
                // A null blob element throws NullPointerException.
                this.blobs[i] = new byte[blobmes[i].length];
                System.arraycopy(blobmes[i], 0, this.blobs[i], 0, this.blobs[i].length);
            }
        }
    }

    /**
     * Parse into a fresh Message to get exactly the encoded arrays, because arrays already present
     * are reused at their current lengths.
     */
    public final void parseFrom(byte[] data) throws IOException {
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(data);
            readFrom(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }

    }

    public final byte[] toByteArray() {
        // Writing to memory still declares IOException. Passing any Throwable through rethrow lets
        // it escape unchecked and unwrapped, so callers need no try.
        try {
            OutputStream os = null;
            try {
                os = new ByteArrayOutputStream();
                writeTo(os);
                return ((ByteArrayOutputStream) os).toByteArray();
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // 検査例外を宣言せずにそのまま投げ直す
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
