/*
 * STAND-IN for the game's save-transfer server (save.php on the game's own host), which can't be
 * had here. It keeps in memory what SaveTransferForm uploads and answers its download requests
 * from that. Point the program at it with -Dmagazine.saveServer=http://127.0.0.1:<port>/ .
 * Run alone: java -cp target/classes savetransfer.SaveServer [port]   (default port 8780)
 */
package savetransfer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Requests, as SaveTransferForm makes them (all to save.php, parameters in the query):
 * <ul>
 * <li>upload, POST: {@code file=info|save&index=N}, the body is that chunk; the "info" chunk
 * starts a new upload, the "save" chunks are joined in index order into save.bin;</li>
 * <li>download, GET: {@code load=save.bin&size=1} answers the size of save.bin in decimal,
 * {@code load=save.bin&pos=P&len=L} answers those bytes; "NG" when nothing was uploaded.</li>
 * </ul>
 */
public final class SaveServer implements HttpHandler {

    private final HttpServer server;
    private byte[] info;
    private final TreeMap<Integer, byte[]> chunks = new TreeMap<Integer, byte[]>();

    private SaveServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     * @return the running server
     */
    public static SaveServer start(int port) throws IOException {
        return new SaveServer(port);
    }

    /** @return the base URL to give as magazine.saveServer */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** @return the descriptor of the last upload (device, version, what was sent), or null */
    public synchronized byte[] info() {
        return info;
    }

    /** @return save.bin as uploaded, or null */
    public synchronized byte[] saveBin() {
        if (chunks.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : chunks.values()) {
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] answer;
        synchronized (this) {
            if ("POST".equals(ex.getRequestMethod())) {
                byte[] body = readAll(ex.getRequestBody());
                if ("info".equals(q.get("file"))) {
                    info = body;
                    chunks.clear();
                    answer = "OK".getBytes("US-ASCII");
                } else if ("save".equals(q.get("file")) && q.containsKey("index")) {
                    chunks.put(Integer.valueOf(q.get("index")), body);
                    answer = "OK".getBytes("US-ASCII");
                } else {
                    answer = "NG".getBytes("US-ASCII");
                }
            } else {
                byte[] bin = saveBin();
                if (bin == null || !"save.bin".equals(q.get("load"))) {
                    answer = "NG".getBytes("US-ASCII");
                } else if (q.containsKey("size")) {
                    answer = String.valueOf(bin.length).getBytes("US-ASCII");
                } else {
                    int pos = Integer.parseInt(q.get("pos"));
                    int len = Math.min(Integer.parseInt(q.get("len")), bin.length - pos);
                    answer = new byte[Math.max(0, len)];
                    System.arraycopy(bin, pos, answer, 0, answer.length);
                }
            }
        }
        ex.sendResponseHeaders(200, answer.length);
        OutputStream os = ex.getResponseBody();
        os.write(answer);
        os.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        SaveServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
        System.out.println("save-transfer stand-in at " + s.baseUrl() + "save.php");
    }
}
