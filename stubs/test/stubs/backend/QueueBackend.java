// Queue backend stand-in: a small working replacement of the server the app talks to (REST API, monitor
// websocket, language files, logo images), served by OkHttp's MockWebServer on 127.0.0.1 from the data in
// stubs/test/backend.json and its own state (staff tokens, ticket counters, confirmed appointments, closed services,
// the failures a test asks for, the heartbeats received).
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivovel.counter.selfservice.manager.network.BaseUrl;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public final class QueueBackend {
    private static final Gson GSON = new Gson();
    private static final Path ASSETS = Path.of("src/main/assets/json");

    private final MockWebServer server = new MockWebServer();
    private final JsonObject data;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Integer> issued = new HashMap<>();
    private final Set<String> confirmed = new LinkedHashSet<>();
    private final Map<String, Set<String>> closed = new HashMap<>();
    private final Map<WebSocket, String> sockets = new HashMap<>();
    private final Map<String, String> failing = new HashMap<>();
    private final AtomicInteger pings = new AtomicInteger();
    private int sequence;

    private static final class Session {
        final JsonObject board;
        String lang;

        Session(JsonObject board, String lang) {
            this.board = board;
            this.lang = lang;
        }
    }

    private QueueBackend() {
        data = GSON.fromJson(new InputStreamReader(
                QueueBackend.class.getResourceAsStream("/backend.json"), StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement b : data.getAsJsonArray("boards")) {
            Set<String> codes = new LinkedHashSet<>();
            b.getAsJsonObject().getAsJsonArray("closed").forEach(c -> codes.add(c.getAsString()));
            closed.put(str(b.getAsJsonObject(), "board_token"), codes);
        }
    }

    public static QueueBackend start() {
        try {
            QueueBackend backend = new QueueBackend();
            backend.server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return backend.dispatch(request);
                }
            });
            backend.server.start(InetAddress.getByName("127.0.0.1"), 0);
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void pointApp() {
        BaseUrl.INSTANCE.setBASE_URL(url());
        BaseUrl.INSTANCE.setBASE_URL_MASTER(url());
        BaseUrl.INSTANCE.setBASE_URL_JSON(url() + "lang/");
    }

    public void shutdown() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Opens or closes a service for new tickets and tells the board's connected monitors. */
    public synchronized void setClosed(String boardToken, String serviceCode, boolean isClosed) {
        Set<String> codes = closed.get(boardToken);
        if (isClosed) codes.add(serviceCode); else codes.remove(serviceCode);
        sockets.forEach((ws, bt) -> { if (bt.equals(boardToken)) sendClosed(ws, boardToken); });
    }

    /**
     * From now on answers the API path (e.g. "CS_SelfService/Counter/reqCounterDetail") with that return code, as a
     * server in trouble does, or for null drops the connection, as a network outage does.
     */
    public synchronized void fail(String path, String returnCode) {
        failing.put(path, returnCode);
    }

    /** The heartbeats the monitor sockets have sent so far. */
    public int pings() {
        return pings.get();
    }

    private synchronized void sendClosed(WebSocket ws, String boardToken) {
        ws.send(GSON.toJson(closed.get(boardToken)));
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().url());
        Thread.currentThread().join();
    }

    private synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl u = request.getRequestUrl();
        String path = u.encodedPath().substring(1);
        if (failing.containsKey(path)) return failing.get(path) == null
                ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                : json(code(failing.get(path), "Service unavailable"));
        try {
            if (path.equals("CS_SelfServiceWS/params")) return socket(u);
            if (path.startsWith("lang/")) return langFile(path.substring(5));
            if (path.startsWith("img/")) return image(path.split("/"));
            JsonObject body = request.getBodySize() > 0
                    ? GSON.fromJson(request.getBody().readUtf8(), JsonObject.class) : new JsonObject();
            if (path.equals("QueqPortal/Master/ReqLanguage")) {
                if (!str(data, "system_token").equals(request.getHeader("X-QueqPortal-SystemToken")))
                    return json(code("9006", "Invalid system token"));
                JsonObject r = code("0000", "Success");
                r.add("lstLanguage", data.get("languages"));
                return json(r);
            }
            if (path.equals("CS_SelfService/Authen/reqLogin")) return login(body);
            if (!path.startsWith("CS_SelfService/")) return new MockResponse().setResponseCode(404);
            Session s = sessions.get(request.getHeader("X-QueQCounterService-StaffToken"));
            if (s == null) return json(code("9006", "Invalid staff token"));
            if (body.has("language_code")) s.lang = str(body, "language_code");
            String boardToken = str(s.board, "board_token");
            switch (path.substring("CS_SelfService/".length())) {
                case "Authen/reqLogout":
                    sessions.values().remove(s);
                    return json(code("0000", "Success"));
                case "Counter/reqCounterDetail": {
                    JsonObject d = new JsonObject();
                    put(d, "logo_img", url() + "img/" + boardToken + "/logo.png",
                            "printer_img", url() + "img/" + boardToken + "/printer.png",
                            "main_color", str(s.board, "main_color"), "secondary_color", str(s.board, "secondary_color"));
                    JsonObject r = code("0000", "Success");
                    r.add("detail", d);
                    return json(r);
                }
                case "Counter/reqServiceForm": {
                    JsonArray forms = new JsonArray();
                    for (JsonElement f : s.board.getAsJsonArray("form")) {
                        JsonObject entry = new JsonObject();
                        f.getAsJsonObject().entrySet().forEach(en -> entry.add(en.getKey(), en.getValue()));
                        entry.addProperty("form_content", tr(entry, "form_content", s.lang));
                        forms.add(entry);
                    }
                    JsonObject r = code("0000", "Success");
                    r.add("lstForm", forms);
                    return json(r);
                }
                case "Counter/reqServiceList": {
                    if (!boardToken.equals(str(body, "board_token"))) return json(code("9005", "Unknown board"));
                    JsonObject r = code("0000", "Success");
                    r.add("lstService", services(s.board.getAsJsonArray("services"), s.lang));
                    return json(r);
                }
                case "Queue/SubmitQueue": {
                    JsonObject service = service(s.board.getAsJsonArray("services"), str(body, "service_code"));
                    if (!boardToken.equals(str(body, "board_token")) || service == null)
                        return json(code("9005", "Unknown service"));
                    if (closed.get(boardToken).contains(str(service, "service_code")))
                        return json(code("9005", "Service is closed"));
                    String code = String.format("Q%06d", ++sequence);
                    LocalDateTime now = LocalDateTime.now();
                    return json(ticket(s.board, service, s.lang, str(body, "data_value"), "walk_in", code,
                            now.toLocalDate().toString(), now.format(DateTimeFormatter.ofPattern("HH:mm"))));
                }
                case "Queue/CheckAppointmentQueue": {
                    String phone = str(body, "data_value");
                    JsonObject r = code("0000", "Success");
                    r.addProperty("data_value", phone);
                    JsonObject a = appointment(boardToken, "data_value", phone);
                    r.addProperty("have_queue", a != null);
                    if (a != null) {
                        for (String k : new String[]{"first_name", "last_name", "queue_code", "queue_date", "queue_time"})
                            r.addProperty(k, str(a, k));
                        JsonObject service = service(s.board.getAsJsonArray("services"), str(a, "service_code"));
                        r.addProperty("service_name", tr(service, "name", s.lang));
                    }
                    return json(r);
                }
                case "Queue/ConfirmQueue": {
                    JsonObject a = appointment(boardToken, "queue_code", str(body, "queue_code"));
                    if (a == null) return json(code("9005", "Unknown appointment"));
                    if (confirmed.contains(str(a, "queue_code"))) return json(code("8004", "Appointment already confirmed"));
                    if (LocalDateTime.parse(str(a, "queue_date") + "T" + str(a, "queue_time")).isBefore(LocalDateTime.now()))
                        return json(code("8005", "Appointment time has passed"));
                    confirmed.add(str(a, "queue_code"));
                    return json(ticket(s.board, service(s.board.getAsJsonArray("services"), str(a, "service_code")),
                            s.lang, str(a, "data_value"), "appointment", str(a, "queue_code"),
                            str(a, "queue_date"), str(a, "queue_time")));
                }
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (IOException | RuntimeException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
    }

    private MockResponse login(JsonObject body) {
        JsonObject account = null;
        for (JsonElement e : data.getAsJsonArray("staff"))
            if (str(e.getAsJsonObject(), "login_name").equals(str(body, "login_name"))) account = e.getAsJsonObject();
        JsonObject board = board(str(body, "board_token"));
        String field = account == null ? "login_name"
                : !str(account, "password").equals(str(body, "password")) ? "password"
                : board == null ? "board_token" : null;
        if (field != null) {
            JsonObject r = code("1001", "Incorrect " + field);
            r.addProperty("incorrect_field", field);
            return json(r);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(board, str(body, "language_code")));
        JsonObject r = code("0000", "Success");
        put(r, "token", token, "location", tr(board, "location", str(body, "language_code")));
        return json(r);
    }

    /** Issues the next number of the service: everyone holding an earlier number of it still waits. */
    private JsonObject ticket(JsonObject board, JsonObject service, String lang, String dataValue, String type,
                              String queueCode, String queueDate, String queueTime) {
        String boardToken = str(board, "board_token");
        int n = issued.merge(boardToken + "/" + str(service, "service_code"), 1, Integer::sum);
        String pl = str(board, "printer_language_code");
        LocalDateTime now = LocalDateTime.now();
        JsonObject r = code("0000", "Success");
        put(r, "board_name", tr(board, "name", lang), "board_name_print", tr(board, "name", pl),
                "board_location", tr(board, "location", lang), "board_location_print", tr(board, "location", pl),
                "board_picture_url", url() + "img/" + boardToken + "/logo.png", "note", "",
                "service_name", tr(service, "name", lang), "service_name_print", tr(service, "name", pl),
                "print_msg_1", tr(data, "print_msg_1", lang), "print_msg_1_print", tr(data, "print_msg_1", pl),
                "print_msg_2", tr(data, "print_msg_2", lang), "print_msg_2_print", tr(data, "print_msg_2", pl),
                "waiting_queue_title", tr(data, "waiting_queue_title", lang),
                "waiting_queue_title_print", tr(data, "waiting_queue_title", pl), "printer_language_code", pl,
                "queue_no", (service.has("prefix") ? str(service, "prefix") : "") + String.format("%03d", n),
                "queue_code", queueCode, "qr_code", UUID.randomUUID().toString().replace("-", "").substring(0, 16),
                "queue_date", queueDate, "queue_time", queueTime, "service_type", type, "data_value", dataValue,
                "transaction_date", now.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                "transaction_time", now.format(DateTimeFormatter.ofPattern("HH:mm")));
        r.addProperty("waiting_queue", n - 1);
        r.addProperty("queue_status", 1);
        r.add("show_privacy_data", board.get("show_privacy_data"));
        return r;
    }

    private MockResponse socket(HttpUrl u) {
        Session s = sessions.get(u.queryParameter("staff_token"));
        String boardToken = u.queryParameter("board_token");
        if (s == null || !str(s.board, "board_token").equals(boardToken)) return new MockResponse().setResponseCode(401);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (QueueBackend.this) {
                    sockets.put(ws, boardToken);
                    sendClosed(ws, boardToken);
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                // The heartbeat also carries the closed list again: a client that subscribes after the
                // connection opened has missed the list sent on open.
                if (text.equals("PING")) {
                    pings.incrementAndGet();
                    ws.send("PONG");
                    sendClosed(ws, boardToken);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                forget(ws);
                ws.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                forget(ws);
            }
        });
    }

    private synchronized void forget(WebSocket ws) {
        sockets.remove(ws);
    }

    /** The language index (each link under BASE_URL_JSON) and the language files bundled in the app's assets. */
    private MockResponse langFile(String name) throws IOException {
        if (name.equals("cs_self_service.txt")) {
            JsonArray langs = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("languages")) {
                String code = str(e.getAsJsonObject(), "language_code");
                Path file = ASSETS.resolve("cs_self_service_" + code + ".txt");
                JsonElement version = Files.isRegularFile(file)
                        ? GSON.fromJson(Files.readString(file), JsonObject.class).get("version") : null;
                JsonObject l = new JsonObject();
                put(l, "code", code, "label", str(e.getAsJsonObject(), "language_name"),
                        "link", url() + "lang/" + file.getFileName(), "version", version == null ? "1" : version.getAsString());
                langs.add(l);
            }
            JsonObject r = new JsonObject();
            r.add("lang", langs);
            return json(r);
        }
        Path file = ASSETS.resolve(name);
        if (!name.matches("[\\w.-]+") || !Files.isRegularFile(file)) return new MockResponse().setResponseCode(404);
        return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(Files.readString(file));
    }

    /** img/{board_token}/logo.png is a block of the board's logo colour; printer.png is black, for the ticket. */
    private MockResponse image(String[] parts) throws IOException {
        JsonObject board = parts.length == 3 ? board(parts[1]) : null;
        if (board == null || !parts[2].matches("logo\\.png|printer\\.png")) return new MockResponse().setResponseCode(404);
        BufferedImage img = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
        Color colour = parts[2].startsWith("logo") ? Color.decode(str(board, "logo")) : Color.BLACK;
        for (int x = 0; x < 96; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
    }

    private JsonObject board(String token) {
        for (JsonElement e : data.getAsJsonArray("boards"))
            if (str(e.getAsJsonObject(), "board_token").equals(token)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject appointment(String boardToken, String key, String value) {
        for (JsonElement e : data.getAsJsonArray("appointments")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "board_token").equals(boardToken) && str(a, key).equals(value)) return a;
        }
        return null;
    }

    /** Finds a service or child service by code anywhere in the tree. */
    private static JsonObject service(JsonArray services, String code) {
        for (JsonElement e : services) {
            JsonObject s = e.getAsJsonObject();
            if (str(s, "service_code").equals(code)) return s;
            JsonObject child = s.has("children") ? service(s.getAsJsonArray("children"), code) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static JsonArray services(JsonArray services, String lang) {
        JsonArray out = new JsonArray();
        for (JsonElement e : services) {
            JsonObject s = e.getAsJsonObject(), o = new JsonObject();
            o.add("lstChildService", services(s.has("children") ? s.getAsJsonArray("children") : new JsonArray(), lang));
            put(o, "service_code", str(s, "service_code"), "service_name", tr(s, "name", lang));
            out.add(o);
        }
        return out;
    }

    /** A text in the given language, English when the language has none. */
    private static String tr(JsonObject o, String key, String lang) {
        JsonObject texts = o.getAsJsonObject(key);
        return texts.get(texts.has(lang) ? lang : "en").getAsString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static void put(JsonObject o, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
    }

    private static JsonObject code(String returnCode, String message) {
        JsonObject r = new JsonObject();
        put(r, "return_code", returnCode, "return_message", message);
        return r;
    }

    private static MockResponse json(JsonObject o) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(o));
    }
}
