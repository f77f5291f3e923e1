package ralrarex.android.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved file from the program's file store (see FileAccess).
 */
public final class SaveData {

    private SaveData() {
    }

    /**
     * @param name the file name
     * @return all its bytes, or null when there is no such file or it can't be read
     */
    public static byte[] read(String name) {
        try {
            File f = FileAccess.file(name);
            if (!f.isFile()) {
                return null;
            }
            byte[] data = new byte[(int) f.length()];
            InputStream is = new FileInputStream(f);
            try {
                int pos = 0;
                while (pos < data.length) {
                    int n = is.read(data, pos, data.length - pos);
                    if (n < 0) {
                        return null;
                    }
                    pos += n;
                }
            } finally {
                is.close();
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }
}
