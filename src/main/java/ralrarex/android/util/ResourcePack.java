/*
 * Serves named entries either from override files under basePath or from a pack image held in
 * memory. The path constructor loads the pack image from "<path>.dat". Every public lookup checks
 * the basePath copy first and falls back to the pack table through indexOf, which compares name
 * variants without regard to case. A pack built from bytes has no basePath, so only its table is
 * used.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.storage.FileAccess;
import ralrarex.android.storage.SaveData;
import ralrarex.urls.UrlConfig;

/**
 * 複数のリソースをまとめたパックファイルから
 * エントリを読み出す.
 *
 */
public final class ResourcePack {
    /**
     * 展開するエントリ名.
     */
    private String[] names;

    /**
     * テーブル.
     *
     */
    private int[] offsets;
    /**
     * sizes and flags are per-entry columns parallel to names and offsets, and data is the whole
     * data block that offsets point into.
     */
    private int[] sizes;
    private byte[] flags;
    private byte[] data;
    private String basePath;


    /**
     * コンストラクタ
     * 
     * @param path
     *            アクセス可能なパス
     * @throws IOException
     */
    public ResourcePack(String path) throws IOException {
        this.basePath = path;
        if (!this.basePath.endsWith("/")) {
            this.basePath += "/";
        }

        // パックファイルを読み込む
        InputStream is = null;
        // For example, path "data" becomes basePath "data/", and the pack is tried as "data.dat"
        // and then "data/data.dat". If neither opens, the tables stay null and only files under
        // basePath can be found.
        String packFileName = this.basePath.substring(0, this.basePath.length()-1) + ".dat";
        String[] fileNames = new String[] {
                packFileName,
                this.basePath + packFileName
        };
        for (int i = 0; i < fileNames.length; i++) {
            is = openResource(fileNames[i]);
            if (is != null) {
                try {
                    this.readIndex(is);
                } finally {
                    if(is != null) {
                        is.close();
                    }
                }
                // The first file that opens is used. An IOException from readIndex propagates
                // after the stream has been closed.
                break;
            }
        }
    }
    
    /**
     * Any IOException from readIndex is passed on unchecked through rethrow.
     */
    public ResourcePack(byte[] buffer) {
        try {
            InputStream is = null;
            try {
            	is = new ByteArrayInputStream(buffer);
            	readIndex(is);
            } finally {
                try {
                	is.close();
                } catch (Exception e) {}
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * 内部ファイル読み込み
     */
    private void readIndex(InputStream is) throws IOException {
        // ヘッダ読み込み
    	StreamUtil.readInt(is);
        // The first header int has already been skipped. size is the length of the trailing data
        // block, and files is the number of entries.
        int size = StreamUtil.readInt(is);
        int files = StreamUtil.readInt(is);

        // テーブル読み込み
        this.names = new String[files];
        this.offsets = new int[files];
        this.sizes = new int[files];
        this.flags = new byte[files];

        // The table is stored column by column: every name (an int length, then bytes decoded with
        // the default charset), then every offset, then every size, then one flag byte per entry.
        for (int i = 0; i < files; i++) {
            int length = StreamUtil.readInt(is);
            byte[] entryData = StreamUtil.readFully(is, length); 
            this.names[i] = new String(entryData);
        }
        for (int i = 0; i < files; i++) {
            this.offsets[i] = StreamUtil.readInt(is);
        }
        for (int i = 0; i < files; i++) {
            this.sizes[i] = StreamUtil.readInt(is);
        }

        int flagsLength = this.flags.length;
        this.flags = StreamUtil.readFully(is, flagsLength);
        
        // ファイルデータ読み込み
        this.data = StreamUtil.readFully(is, size);
    }

    /**
     * jar内部に埋め込まれた名称に合致するファイルの番号を取得します.
     * 
     * @param name
     *            ファイル名称
     * @return 合致するファイルの番号.. なければ -1
     */
    private int indexOf(String name) {
        // Each variant is tried in order, and the first one matching any table name wins.
        if (name == null || this.names == null) {
            return -1;
        } else {
            String resName = UrlConfig.toResourceName(name.trim());
            String[] fn = FileAccess.nameVariants(resName);
            for (int i = 0; i < fn.length; i++) {
                String sname = fn[i];
                for (int j = 0; j < this.names.length; j++) {
                    if (sname.equalsIgnoreCase(this.names[j])) {
                        return j;
                    }
                }
            }

            return -1;
        }
    }

    /**
     * リソースを開きます.
     * 
     * @param name
     *            リソース名称
     * @return 開けなければ null
     */
    private InputStream openResource(String name) {
        String resName = UrlConfig.toResourceName(name);
        InputStream is = null;

		try {
			// Names starting with "/" come from the classpath and all other names from FileAccess;
			// any exception yields null.
			if (resName.startsWith("/")) {
			    is = this.getClass().getResourceAsStream(resName);
			} else {
			    is = FileAccess.open(resName);
			}
		} catch (Exception e) {
		} 

        return is;
    }

    private boolean hasResource(String name) {
        String resName = UrlConfig.toResourceName(name);
        boolean result = false;

		// The classpath stream is opened only to test that it exists and is closed at once; any
		// error counts as absent.
		if (resName.startsWith("/")) {
		    InputStream is = this.getClass().getResourceAsStream(resName);
		    try {
		        if (is != null) {
		            result = true;
		        }
		    } finally {
		        if (is != null) {
		            try { is.close(); } catch (Exception e) { }
		        }
		    }
		} else {
			try {
	            result = FileAccess.exists(resName);
			} catch (Exception e) {
			}
		}

        return result;
    }

    /**
     * エントリ名を指定してInputStreamを取得します.
     * 
     * @param entryName
     *            エントリ名
     * @return InputStream ファイルが存在しない場合にnullとする
     * @throws IOException
     *             IO Exception が発生した場合に投げられる
     */
    public final InputStream getInputStream(String entryName) {
        try {
            // save上にあればそれを返す
            if (this.basePath != null) {
                // A file at basePath + entryName overrides the packed entry of the same name.
                InputStream isData = this.openResource(this.basePath + entryName);
                if (isData != null) {
                    return isData;
                }
            }
            // saveになければ、jar内部のリソースにアクセスする. 
            byte[] destData;

            int idx = this.indexOf(entryName);
            if (idx == -1) {
                return null;
            }

            // Each entry in data begins with its length as a 4-byte big-endian int. For example,
            // bytes 00 00 01 00 mean 256 bytes are copied starting at offset + 4.
            int index = this.offsets[idx];
            int destLength = (((int) this.data[index]) & 0xFF) << 24
                    | (((int) this.data[index + 1]) & 0xFF) << 16
                    | (((int) this.data[index + 2]) & 0xFF) << 8
                    | (((int) this.data[index + 3]) & 0xFF) << 0;
            destData = new byte[destLength];
            index += 4;
            System.arraycopy(this.data, index, destData, 0, destLength);

            // (Inflate) 圧縮されてるやつは今のところ対応しない.
            if ((this.flags[idx] & 0x01) != 0
                    && this.sizes[idx] > 0) {

                // The exception escapes unchecked through rethrow, so the caller gets no null
                // result.
                throw new Exception(
                        "JarInflater.getInputStream() 圧縮には対応していません");
            }

            ByteArrayInputStream destInputStream = new ByteArrayInputStream(
                    destData);

            return destInputStream;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * メモリ上の引数を解放します. 以降このインスタンスを使用すると NPEとなります.
     */
    public final void release() {
        // With names and basePath null, later lookups take their not-found paths: getInputStream
        // and readBytes return null, getSize returns -1 and contains returns false.
        this.data = null;
        this.flags = null;
        this.sizes = null;
        this.offsets = null;
        this.names = null;
        this.basePath = null;
    }

    /**
     * jar内部のファイルサイズを取得します.
     * 
     * @param entryName
     *            エントリ名.
     * @return jar内部のファイルサイズ. なければ-1
     */
    public final long getSize(String entryName) {
        // save上にあればそのサイズ
        if (this.basePath != null) {
            // The packed size comes from the sizes column, not from the length prefix that
            // getInputStream reads.
            byte[] saveData = SaveData.read(this.basePath + entryName);
            if (saveData != null) {
                return (long) saveData.length;
            }
        }

        // saveになければ、jar内部のリソースにアクセスする.
        int idx = this.indexOf(entryName);
        return (idx == -1) ? -1 : this.sizes[idx];

    }

    /**
     * ベースパス.
     * 
     * @return ベースパス
     */
    public final String getBasePath() {
        return this.basePath;
    }

    public final boolean contains(String filePath) {
        // With a base path set, the file under it is checked first; then the pack table is
        // consulted.
        if (this.basePath != null && this.hasResource(this.basePath + filePath)) {
            return true;
        } else {
            int idx = this.indexOf(filePath);
            return (idx == -1) ? false : true;
        }
    }

    /**
     * エントリ名を指定して読み込み.
     * 
     * @param entryName
     *            エントリ名
     * @return byte配列. 存在しなければnull.
     * @throws IOException
     */
    public final byte[] readBytes(String entryName) {
        try {
            if (this.basePath != null) {
                byte[] saveData = SaveData.read(this.basePath + entryName);
                if (saveData != null) {
                    return saveData;
                }
            }

            // Save data has already been ruled out, so -1 here means the table has no such entry
            // either. In that case a file that only openResource can see is not returned.
            int fileSize = (int) this.getSize(entryName);
            if (fileSize == -1) {
                return null;
            }
            InputStream is = this.getInputStream(entryName);

            if (is != null) {
                byte[] buffer;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {

                    buffer = new byte[1024];
                    int len;
                    // Reads in 1 KB chunks until read returns -1. Both streams are closed in
                    // finally, and errors on close are ignored.
                    while ((len = is.read(buffer)) >= 0) {
                        os.write(buffer, 0, len);
                    }

                    return os.toByteArray();
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                return null;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // 検査例外を宣言せずにそのまま投げ直す
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast to T throws the original throwable as it is; the declared return type
        // only exists so that callers can write throw rethrow(...).
        throw (T) thrown;
    }

}
