package ralrarex.android.ui;

import ralrarex.android.data.ResourceReader;

/**
 * A file bundled with the program, read whole (see ResourceReader for where it comes from).
 */
public class Asset {

    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    /**
     * @param path the file name
     * @return the file
     * @throws java.io.IOException (undeclared) when there is no such file
     */
    public static Asset load(String path) {
        return new Asset(ResourceReader.read(path));
    }
}
