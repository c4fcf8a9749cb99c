// Stand-in for the game's server (a game's server is not rebuilt here): an HTTP server on a free
// loopback port that serves the content of one folder, records what it receives, and is the one
// place that points the https addresses the app names at this machine. The folder holds:
//   apk/<versionCode>.apk  APK updates, offered by judgeVersion when newer than the posted version
//   res/<version>.zip      resource zips, listed by version.php; res/<version>.isJump marks a skip
//   any other file         served by GET, with Range requests answered 206
package gameserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    private static final String TAG = "GameServer";
    private static final String PORT_PROPERTY = "gameserver.port";
    private static final Set<String> HOSTS = Set.of("api.example", "api.game.example", "cdn.example", "cdn.game.example");

    static {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Redirect() : null);
        } catch (Error alreadySet) {
            // set by an earlier class loader of this JVM; it reads the port of the server started last
        }
    }

    /** Reopens https://<a game host>/path as http on the stand-in; other hosts can't be reached here. */
    private static class Redirect extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOSTS.contains(url.getHost())) {
                throw new IOException("no route to " + url.getHost());
            }
            // Every connection made through this handler is plain HTTP to the loopback address, so
            // https requests to the game hosts do no TLS handshake or certificate check here.
            return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                    Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
        }
    }

    private final File folder;
    private final HttpServer server;
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> members = new HashMap<>();
    private final Map<String, String> answers = Collections.synchronizedMap(new HashMap<>());
    private volatile long pauseAt = -1;
    private volatile CountDownLatch paused = new CountDownLatch(0);

    private GameServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                Log.d(TAG, "failed " + exchange.getRequestURI(), e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
    }

    public static GameServer start(File folder) throws IOException {
        return new GameServer(folder);
    }

    public void stop() {
        paused.countDown();
        server.stop(0);
    }

    /** What was received on path, oldest first: the form and query fields, and a Range header. */
    public List<Map<String, String>> requests(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (requests) {
            for (Map<String, String> request : requests) {
                if (request.get("path").equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** For a test: the answer to give on path instead, as it is; null for status 500. */
    public void answer(String path, String body) {
        answers.put(path, body);
    }

    /** The next file served stops after offset bytes until resumeFiles is called. */
    public void pauseAt(long offset) {
        paused = new CountDownLatch(1);
        pauseAt = offset;
    }

    public void resumeFiles() {
        paused.countDown();
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("path", path);
        parseForm(exchange.getRequestURI().getRawQuery(), fields);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            fields.put("Range", range);
        }
        requests.add(fields);
        Log.d(TAG, exchange.getRequestMethod() + " " + fields);

        JSONObject answer = new JSONObject();
        if (answers.containsKey(path)) {
            String body = answers.get(path);
            reply(exchange, body == null ? 500 : 200, body == null ? "error" : body);
            return;
        } else if (path.equals("/index.php/Login/judgeVersion")) {
            File apk = newest("apk", ".apk");
            if (apk != null && version(apk) > Integer.parseInt(fields.get("version"))) {
                answer.put("ret", 2).put("url", "https://cdn.example/apk/" + apk.getName()).put("apk_size", megabytes(apk));
            } else {
                answer.put("ret", 1);
            }
        } else if (path.equals("/version.php")) {
            for (File zip : sorted("res", ".zip").values()) {
                String version = String.valueOf(version(zip));
                JSONObject info = new JSONObject().put("url", "https://cdn.example/res/" + zip.getName()).put("size", megabytes(zip));
                if (new File(zip.getParent(), version + ".isJump").exists()) {
                    info.put("isJump", 1);
                }
                answer.put(version, info);
            }
        } else if (path.equals("/index.php/Login/platform_login")) {
            String token = new JSONObject(fields.get("query")).optString("authtoken");
            if (token.isEmpty()) {
                answer.put("ret", 0).put("msg", "authtoken is empty");
            } else {
                synchronized (members) {
                    boolean isNew = !members.containsKey(token);
                    if (isNew) {
                        members.put(token, String.valueOf(10001 + members.size()));
                    }
                    answer.put("ret", 1).put("member_id", members.get(token)).put("is_new", isNew ? 1 : 0);
                }
            }
        } else if (path.startsWith("/index.php/Api/")) {
            answer.put("ret", 1);
        } else {
            sendFile(exchange, new File(folder, path), range);
            return;
        }
        reply(exchange, 200, answer.toString());
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private void sendFile(HttpExchange exchange, File file, String range) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long start = 0;
        long end = file.length() - 1;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            // Only one range of the form bytes=start- or bytes=start-end is understood. A suffix
            // range such as bytes=-500, or a list of ranges, makes parsing throw, so the exchange
            // is only logged and closed without a reply. An HTTP server would answer such a
            // request, or may ignore the header and send the whole file with 200.
            String[] bounds = range.substring(6).split("-", -1);
            start = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1]));
            }
            // There is no check that start lies within the file, so a start at or past the end
            // still gets 206 rather than the 416 an HTTP server gives.
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length());
        }
        exchange.sendResponseHeaders(status, end - start + 1);
        OutputStream out = exchange.getResponseBody();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            byte[] buffer = new byte[4096];
            for (long at = start; at <= end; ) {
                if (pauseAt >= 0 && at >= pauseAt) {
                    pauseAt = -1;
                    out.flush();
                    Log.d(TAG, "paused " + file.getName() + " at " + at);
                    awaitResume();
                }
                long stop = pauseAt > at ? Math.min(end + 1, pauseAt) : end + 1;
                int len = in.read(buffer, 0, (int) Math.min(buffer.length, stop - at));
                out.write(buffer, 0, len);
                at += len;
            }
        }
    }

    private void awaitResume() {
        try {
            paused.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void parseForm(String form, Map<String, String> fields) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** The files of a sub-folder named <number><suffix>, by number. */
    private TreeMap<Integer, File> sorted(String subFolder, String suffix) {
        TreeMap<Integer, File> files = new TreeMap<>();
        File[] list = new File(folder, subFolder).listFiles();
        for (File file : list == null ? new File[0] : list) {
            if (file.getName().endsWith(suffix)) {
                files.put(version(file), file);
            }
        }
        return files;
    }

    private File newest(String subFolder, String suffix) {
        TreeMap<Integer, File> files = sorted(subFolder, suffix);
        return files.isEmpty() ? null : files.lastEntry().getValue();
    }

    private static int version(File file) {
        return Integer.parseInt(file.getName().substring(0, file.getName().indexOf('.')));
    }

    private static long megabytes(File file) {
        return (file.length() + (1 << 20) - 1) >> 20;
    }
}
