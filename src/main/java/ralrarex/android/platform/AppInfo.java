package ralrarex.android.platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ralrarex.urls.UrlConfig;

/**
 * Facts about the installed program, and its HTTP access to the game's servers.
 */
public final class AppInfo {

    /** The program's version as its server knows it (SaveTransferForm sends "ver=104"). */
    private static final String VERSION = "104";

    private AppInfo() {
    }

    /**
     * @return where the program was downloaded from (UrlConfig.jarUrl), or null before
     *         UrlConfig.initUrls() ran
     */
    public static String getJarPath() {
        return UrlConfig.jarUrl;
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Sends one HTTP request and returns the body of the answer.
     *
     * @param url the address
     * @param body the bytes to send, or null
     * @param post true for POST (body sent), false for GET
     * @return the bytes of the answer
     * @throws IOException when the connection fails or the server answers with an error status
     */
    public static byte[] request(String url, byte[] body, boolean post) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setUseCaches(false);
            con.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/octet-stream");
                byte[] data = (body != null) ? body : new byte[0];
                con.setFixedLengthStreamingMode(data.length);
                OutputStream os = con.getOutputStream();
                try {
                    os.write(data);
                } finally {
                    os.close();
                }
            }
            int status = con.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + url);
            }
            InputStream is = con.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = is.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                is.close();
            }
        } finally {
            con.disconnect();
        }
    }
}
