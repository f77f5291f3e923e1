package ralrarex.android.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ralrarex.android.hook.Hook;
import ralrarex.android.storage.SaveData;
import ralrarex.android.ui.IApplication;

/**
 * Where the program's data lives: the bundled resource packs, and the record store that keeps
 * the saved records across runs.
 * <ul>
 * <li>kind 1, id n: the bundled pack "/pack&lt;n&gt;" (class path resource "/pack&lt;n&gt;.dat").</li>
 * <li>kind 0, id n: record n of the record store. Store 0 holds record 0 (system), 1-2 (save
 * slots) and 3-4 (suspend slots); each record is the file "store&lt;s&gt;/&lt;n&gt;.rec" in the
 * app's private files dir.</li>
 * </ul>
 * The store is opened with openStore, used through the returned instance and closed with
 * closeStore; loadBytes and writeBytes open and close it by themselves.
 */
public final class PaletteFactory {

    /** The store that is open, or null. */
    private static PaletteFactory current;

    /** The hook installed into resource reading. */
    private static Hook hook;

    private final int storeId;

    private PaletteFactory(int storeId) {
        this.storeId = storeId;
    }

    /**
     * @param kind 1 for a bundled pack, 0 for a record of store 0
     * @param id the pack or record number
     * @return the path that ResourcePack and the sprite loaders open
     */
    public static String create(int kind, int id) {
        if (kind == 1) {
            return "/pack" + id;
        }
        return "store0/" + id + ".rec";
    }

    /**
     * @param kind 1 for a bundled pack, 0 for a record of store 0
     * @param id the pack or record number
     * @return all bytes of the pack file, or of the record
     * @throws IOException (undeclared) when there is no such pack or record
     */
    public static byte[] loadBytes(int kind, int id) {
        if (kind == 1) {
            return ResourceReader.read(create(kind, id) + ".dat");
        }
        PaletteFactory store = openStore(0);
        try {
            return store.readRecord(id);
        } finally {
            closeStore();
        }
    }

    /**
     * Writes record n of store 0, creating it when it is missing.
     */
    public static void writeBytes(int record, byte[] data) {
        PaletteFactory store = openStore(0);
        try {
            store.writeRecord(record, data);
        } finally {
            closeStore();
        }
    }

    /**
     * Opens a store; it is kept open until closeStore.
     *
     * @param storeId the store number
     * @return the store
     */
    public static PaletteFactory openStore(int storeId) {
        File dir = dir(storeId);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw rethrow(new IOException("cannot create " + dir));
        }
        current = new PaletteFactory(storeId);
        return current;
    }

    public static void closeStore() {
        current = null;
    }

    /**
     * Deletes every record of store 0.
     */
    public static void reset() {
        File[] files = dir(0).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    public static void setHook(Hook h) {
        hook = h;
    }

    /**
     * @return the number of records; they are numbered 0 to count() - 1
     */
    public int count() {
        int n = 0;
        while (record(n).isFile()) {
            n++;
        }
        return n;
    }

    /**
     * @param record the record number
     * @return its size in bytes
     * @throws IOException (undeclared) when there is no such record
     */
    public int recordSize(int record) {
        File f = record(record);
        if (!f.isFile()) {
            throw rethrow(new IOException("no record " + record));
        }
        return (int) f.length();
    }

    /**
     * @param record the record number
     * @return its bytes
     * @throws IOException (undeclared) when there is no such record
     */
    public byte[] readRecord(int record) {
        byte[] data = SaveData.read(path(record));
        if (data == null) {
            throw rethrow(new IOException("no record " + record));
        }
        return data;
    }

    public void writeRecord(int record, byte[] data) {
        try {
            OutputStream os = new FileOutputStream(record(record));
            try {
                if (data != null) {
                    os.write(data);
                }
            } finally {
                os.close();
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * Adds an empty record after the last one.
     */
    public void advance() {
        writeRecord(count(), null);
    }

    private String path(int record) {
        return "store" + storeId + "/" + record + ".rec";
    }

    private File record(int record) {
        return new File(dir(storeId), record + ".rec");
    }

    private static File dir(int storeId) {
        return new File(IApplication.getInstance().getFilesDir(), "store" + storeId);
    }

    // 検査例外を宣言せずにそのまま投げ直す
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
