package ralrarex.android.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.ui.IApplication;

/**
 * The program's file store: files in the app's private files dir (Context.getFilesDir()).
 * Names are relative to that dir; a leading slash is ignored.
 */
public final class FileAccess {

    private FileAccess() {
    }

    static File file(String name) {
        String path = name.startsWith("/") ? name.substring(1) : name;
        return new File(IApplication.getInstance().getFilesDir(), path);
    }

    /**
     * @param name the file name
     * @return the opened file
     * @throws IOException when there is no such file
     */
    public static InputStream open(String name) throws IOException {
        return new FileInputStream(file(name));
    }

    public static boolean exists(String name) {
        return file(name).isFile();
    }

    /**
     * The names under which an entry may be stored, to be tried in order: the name as given,
     * then its last path element ("img/a.png" is also looked up as "a.png").
     *
     * @param name the entry name
     * @return one or two names
     */
    public static String[] nameVariants(String name) {
        int slash = name.lastIndexOf('/');
        if (slash == -1) {
            return new String[] { name };
        }
        return new String[] { name, name.substring(slash + 1) };
    }
}
