// Stand-in for the platform web service, written from the SDK's callers (WebServiceManager,
// WebServiceSyncCaller, CryptographyHelper). It is not the real server: it keeps what it is
// given (messages, contents, encryption key) and what it receives (SetInfo bodies, events)
// in memory, and answers only from that. Used in-process by the Robolectric tests and started
// by hand with a JSON config file (see main).
package com.melvarel.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlatformStandIn {
    private static final Gson GSON = new Gson();

    private final String clientId;
    private final String privateKey;
    // All state below is guarded by "this".
    private final List<JsonObject> messages = new ArrayList<>();
    private final List<JsonObject> contents = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> setInfos = new ArrayList<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private String encryptionKey = "";
    private HttpServer server;
    private ExecutorService executor;

    /** Thrown inside a handler to answer with a status and {"description": ...}. */
    private static final class Reply extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        Reply(int status, String description) { super(description); this.status = status; }
    }

    public PlatformStandIn(String clientId, String privateKey) {
        this.clientId = clientId;
        this.privateKey = privateKey;
    }

    public synchronized void start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        s.setExecutor(executor);
        s.createContext("/", this::handle);
        s.start();
        server = s;
    }

    public synchronized String getUrl() {
        if (server == null) throw new IllegalStateException("not started");
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public synchronized void addMessage(String smJson) { messages.add(parseObject(smJson)); }

    public synchronized void addContent(String smJson) { contents.add(parseObject(smJson)); }

    public synchronized void setEncryptionKey(String key) { encryptionKey = key == null ? "" : key; }

    public synchronized List<JsonObject> getEvents() { return copyList(events); }

    public synchronized List<JsonObject> getSetInfos() { return copyList(setInfos); }

    public synchronized Map<String, JsonObject> getDevices() {
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        devices.forEach((id, fields) -> copy.put(id, fields.deepCopy()));
        return copy;
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) {
        try {
            int status = 200;
            JsonElement body;
            try {
                String method = ex.getRequestMethod();
                String rawPath = ex.getRequestURI().getRawPath();
                if ("/standin/received".equals(rawPath) && "GET".equals(method)) {
                    body = received();
                } else {
                    authenticate(ex, method, rawPath);
                    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    String[] seg = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
                    if ("POST".equals(method) && seg.length == 2 && seg[0].equals("Events")) status = 201;
                    body = route(method, seg, text);
                }
            } catch (Reply r) {
                status = r.status;
                body = description(r.getMessage());
            } catch (Exception e) {
                status = 500;
                body = description("Stand-in error: " + e);
            }
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        } catch (IOException ignored) {
            // client went away; nothing more to do
        } finally {
            ex.close();
        }
    }

    private JsonElement route(String method, String[] seg, String text) throws Reply {
        boolean get = "GET".equals(method), post = "POST".equals(method);
        String kind = seg[0];
        if (post && seg.length == 2 && kind.equals("Devices") && seg[1].equals("Register")) {
            return register(parseBody(text));
        }
        if (post && seg.length == 2 && kind.equals("Events")) {
            requireDevice(seg[1]);
            JsonObject event = parseBody(text);
            synchronized (this) { events.add(event); }
            return new JsonObject();
        }
        if (get && seg.length == 2 && kind.equals("IAM")) {
            requireDevice(seg[1]);
            return wrapAll(messages, Long.MIN_VALUE);
        }
        if (get && seg.length == 4 && kind.equals("IAM") && seg[2].equals("date")) {
            long after;
            try { after = Long.parseLong(seg[3]); } catch (NumberFormatException e) { throw new Reply(404, "Not found"); }
            requireDevice(seg[1]);
            return wrapAll(messages, after);
        }
        if (get && seg.length == 4 && kind.equals("IAM") && seg[2].equals("id")) {
            requireDevice(seg[1]);
            synchronized (this) {
                for (JsonObject m : messages) {
                    JsonElement id = m.get("id");
                    if (id != null && id.isJsonPrimitive() && id.getAsString().equals(seg[3])) return wrap(m);
                }
            }
            throw new Reply(404, "Unknown message");
        }
        if (get && seg.length == 2 && kind.equals("IAC")) {
            requireDevice(seg[1]);
            return wrapAll(contents, Long.MIN_VALUE);
        }
        if (get && seg.length == 2 && kind.equals("Devices")) {
            requireDevice(seg[1]);
            JsonObject o = new JsonObject();
            synchronized (this) { o.addProperty("EncryptionKey", encryptionKey); }
            return o;
        }
        throw new Reply(404, "Not found");
    }

    private synchronized JsonObject register(JsonObject setInfo) {
        setInfos.add(setInfo.deepCopy());
        JsonElement given = setInfo.get("DeviceID");
        String id = given != null && given.isJsonPrimitive() ? given.getAsString() : "";
        JsonObject fields = id.isEmpty() ? null : devices.get(id);
        if (fields != null) {
            for (Map.Entry<String, JsonElement> e : setInfo.entrySet()) fields.add(e.getKey(), e.getValue().deepCopy());
        } else {
            do { id = UUID.randomUUID().toString(); } while (devices.containsKey(id));
            devices.put(id, setInfo.deepCopy());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Id", id);
        return answer;
    }

    private synchronized JsonObject received() {
        JsonObject o = new JsonObject();
        JsonObject devs = new JsonObject();
        devices.forEach((id, fields) -> devs.add(id, fields.deepCopy()));
        o.add("devices", devs);
        o.add("setInfos", toArray(setInfos));
        o.add("events", toArray(events));
        return o;
    }

    private synchronized void requireDevice(String deviceId) throws Reply {
        if (!devices.containsKey(deviceId)) throw new Reply(404, "Unknown device");
    }

    /** Every item of list whose "creation" (missing = 0) is greater than after, each as {"sm": item}. */
    private synchronized JsonArray wrapAll(List<JsonObject> list, long after) {
        JsonArray array = new JsonArray();
        for (JsonObject item : list) {
            if (after == Long.MIN_VALUE || creation(item) > after) array.add(wrap(item));
        }
        return array;
    }

    private static long creation(JsonObject item) {
        try {
            JsonElement c = item.get("creation");
            return c == null || c.isJsonNull() ? 0 : c.getAsLong();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static JsonObject wrap(JsonObject item) {
        JsonObject o = new JsonObject();
        o.add("sm", item.deepCopy());
        return o;
    }

    // ---- authentication ----

    private void authenticate(HttpExchange ex, String method, String rawPath) throws Reply {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "bearer ", 0, 7)) {
            throw new Reply(401, "Missing bearer token");
        }
        String[] parts = auth.substring(7).trim().split("\\.", -1);
        if (parts.length != 3) throw new Reply(401, "Malformed token");
        JsonObject payload;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            byte[] given = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(expected, given)) throw new Reply(401, "Bad signature");
            payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Reply r) {
            throw r;
        } catch (Exception e) {
            throw new Reply(401, "Malformed token");
        }
        long now = System.currentTimeMillis() / 1000;
        try {
            if (!clientId.equals(payload.get("aud").getAsString())) throw new Reply(401, "Wrong audience");
            if (!rawPath.equals(new URI(payload.get("url").getAsString()).getRawPath())) throw new Reply(401, "Wrong url");
            if (!method.equals(payload.get("method").getAsString())) throw new Reply(401, "Wrong method");
            if (now > payload.get("exp").getAsLong()) throw new Reply(401, "Token expired");
            if (now < payload.get("nbf").getAsLong()) throw new Reply(401, "Token not yet valid");
        } catch (Reply r) {
            throw r;
        } catch (Exception e) {
            throw new Reply(401, "Missing or invalid claim");
        }
    }

    // ---- helpers ----

    private static JsonObject parseObject(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static JsonObject parseBody(String text) throws Reply {
        try {
            return parseObject(text);
        } catch (RuntimeException e) {
            throw new Reply(400, "Body is not a JSON object");
        }
    }

    private static JsonObject description(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("description", text);
        return o;
    }

    private static List<JsonObject> copyList(List<JsonObject> list) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject o : list) copy.add(o.deepCopy());
        return copy;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) array.add(o.deepCopy());
        return array;
    }

    /** args[0] = JSON config file: port, clientId, privateKey, encryptionKey, messages, contents. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PlatformStandIn <config.json>");
            System.exit(2);
        }
        JsonObject config = parseObject(Files.readString(Paths.get(args[0]), StandardCharsets.UTF_8));
        PlatformStandIn standIn = new PlatformStandIn(config.get("clientId").getAsString(),
                config.get("privateKey").getAsString());
        if (config.has("encryptionKey")) standIn.setEncryptionKey(config.get("encryptionKey").getAsString());
        if (config.has("messages")) {
            for (JsonElement m : config.getAsJsonArray("messages")) standIn.addMessage(m.toString());
        }
        if (config.has("contents")) {
            for (JsonElement c : config.getAsJsonArray("contents")) standIn.addContent(c.toString());
        }
        standIn.start(config.has("port") ? config.get("port").getAsInt() : 8080);
        System.out.println(standIn.getUrl());
        Thread.currentThread().join(); // run until killed
    }
}
