/*
 * Stand-in for the SDK's servers, which don't exist here: login trace, log report, status report,
 * user id, referrer and the nine basic-data requests. One HTTP server on 127.0.0.1 answers each
 * path the SDK calls, computed from what it receives, and keeps every request so a test can read
 * it back. start() also routes the SDK's https://*.example requests to it: a URL stream handler
 * for the JVM, set by the run (tests and the README example), not by the SDK's code.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubServer {
    public static final String PORT_PROPERTY = "stubserver.port";
    private static final String INSTALLED_PROPERTY = "stubserver.routing";
    private static StubServer instance;

    /** One request as the server saw it. */
    public static class Received {
        public final String path;
        public final Map<String, String> params;
        public final Map<String, List<String>> headers;
        /** What the server answered, "" with a 404. */
        public volatile String answer;

        Received(String path, Map<String, String> params, Map<String, List<String>> headers) {
            this.path = path;
            this.params = params;
            this.headers = headers;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Set<String> knownDevices = ConcurrentHashMap.newKeySet();

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the server once and points the *.example routing at it. */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            instance = new StubServer();
        }
        System.setProperty(PORT_PROPERTY, String.valueOf(instance.port()));
        installRouting();
        return instance;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    public void clear() {
        received.clear();
    }

    private static void installRouting() throws IOException {
        synchronized (URL.class) {
            if (System.getProperty(INSTALLED_PROPERTY) != null) {
                return;
            }
            // URLs made before the factory keep the JDK's own handlers.
            final URL http = new URL("http://localhost/");
            final URL https = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> {
                if (!"http".equals(protocol) && !"https".equals(protocol)) {
                    return null;
                }
                final URL context = "http".equals(protocol) ? http : https;
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return openConnection(u, null);
                    }

                    @Override
                    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                        URL target = u.getHost().endsWith(".example")
                                ? new URL(http, "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + u.getFile())
                                : new URL(context, u.toExternalForm());
                        return p == null ? target.openConnection() : target.openConnection(p);
                    }
                };
            });
            System.setProperty(INSTALLED_PROPERTY, "installed");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        parsePairs(exchange.getRequestURI().getRawQuery(), params);
        String body = read(exchange.getRequestBody());
        if (body.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.optString(key));
                }
            } catch (JSONException e) {
                params.put("body", body);
            }
        } else {
            parsePairs(body, params);
        }
        Received request = new Received(path, params, new HashMap<>(exchange.getRequestHeaders()));
        received.add(request);

        String answer;
        int status = 200;
        try {
            answer = answer(path, params);
        } catch (Exception e) {
            answer = null;
        }
        if (answer == null) {
            status = 404;
            answer = "";
        }
        request.answer = answer;
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/v1.0/account/trace": {
                String missing = missing(p, "type", "accountKey", "packageName");
                return missing == null
                        ? new JSONObject().put("code", 200).put("message", "success").toString()
                        : new JSONObject().put("code", 400).put("message", "missing " + missing).toString();
            }
            case "/p/ggdirect": {
                // An unknown app is refused with a code alone.
                if (isEmpty(p.get("appKey"))) {
                    return new JSONObject().put("code", 401).toString();
                }
                String missing = missing(p, "accountId", "eventName");
                return new JSONObject().put("message", missing == null ? "ok" : "missing " + missing).toString();
            }
            case "/v1/status":
            case "/v1/referrer": {
                String missing = missing(p, "/v1/status".equals(path) ? "event" : "referrer");
                return missing == null ? new JSONObject().put("code", 200).toString()
                        : new JSONObject().put("code", 400).put("message", "missing " + missing).toString();
            }
            case "/v1/user/id": {
                String androidId = p.get("androidId");
                if (isEmpty(androidId)) {
                    return new JSONObject().put("result", false).put("code", 400).toString();
                }
                String device = androidId + "/" + p.get("pkg");
                // 201 the first time a device asks, 200 once it is known.
                int code = knownDevices.add(device) ? 201 : 200;
                return new JSONObject().put("result", true).put("code", code)
                        .put("userId", "u" + hash(device).substring(0, 12)).toString();
            }
            default:
                return path.startsWith("/v1/") ? basicData(path.substring(4), p) : null;
        }
    }

    /** Answers {code, data}: data holds the keyed entry with its val, or the "ab" group. */
    private String basicData(String name, Map<String, String> p) throws Exception {
        if (missing(p, "appKey", "androidId") != null) {
            return new JSONObject().put("code", 401).toString();
        }
        String device = p.get("androidId");
        JSONObject data = new JSONObject();
        switch (name) {
            case "sdk":
            case "appdata":
                data.put("appKey", p.get("appKey")).put("pkg", p.get("pkg"));
                break;
            case "config":
                if (isEmpty(p.get("key"))) {
                    return new JSONObject().put("code", 200).toString();
                }
                data.put(p.get("key"), new JSONObject().put("val", hash(p.get("appKey") + p.get("key")).substring(0, 8)));
                break;
            case "afid":
                data.put("afId", new JSONObject().put("val", p.get("afId")));
                break;
            case "conversion":
            case "dllayer": {
                JSONObject conversion = new JSONObject(new String(Base64.getDecoder().decode(p.get("data")),
                        StandardCharsets.UTF_8));
                if (!conversion.has("af_status")) {
                    return new JSONObject().put("code", 400).toString();
                }
                JSONObject entry = new JSONObject();
                if ("conversion".equals(name)) {
                    entry.put("val", "Organic".equals(conversion.getString("af_status")) ? "organic"
                            : conversion.optString("media_source", "paid"));
                    data.put("SCTYPE_CAMPAIGN_OUT", entry);
                } else {
                    if (conversion.has("deep_link_value")) {
                        entry.put("val", conversion.getString("deep_link_value"));
                    }
                    data.put("DL_PARAMS", entry);
                }
                break;
            }
            case "abtest":
                if (isEmpty(p.get("abKey"))) {
                    return new JSONObject().put("code", 200).toString();
                }
                // About one device in sixteen is held out of an experiment and gets no group.
                char bucket = hash(p.get("abKey") + device).charAt(0);
                if (bucket != 'f') {
                    data.put("ab", p.get("abKey") + ":" + ((bucket & 1) == 0 ? "A" : "B"));
                }
                break;
            case "payuserlayer":
            case "aduserlayer":
                String[] layers = {"low", "mid", "high"};
                data.put("payuserlayer".equals(name) ? "PAY_USER_LAYER_OUT_V1" : "AD_USER_LAYER_OUT_V1",
                        new JSONObject().put("val", layers[(hash(name + device).charAt(0) & 0xff) % 3]));
                break;
            default:
                return null;
        }
        return new JSONObject().put("code", 200).put("data", data).toString();
    }

    private static String missing(Map<String, String> p, String... keys) {
        for (String key : keys) {
            if (isEmpty(p.get(key))) {
                return key;
            }
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String hash(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void parsePairs(String text, Map<String, String> into) {
        if (isEmpty(text)) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
