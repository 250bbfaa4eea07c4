// Replacement for the Velderen backend (every endpoint of com.velderen.api.ApiInterface): a small HTTP
// server on the JDK's com.sun.net.httpserver, bound to loopback. Accounts, tokens, history and bookings
// live in this process; label texts come from stubs/server/labels.tsv, the voice catalogue from the
// app's naming rules and the muscle assets in src/main/assets; audio is silence, pictures one-colour squares.
// Paths are relative to the project directory. Start: see the README (args: [port], default 8089).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final int TRIAL_DAYS = 7;
    // voice number digit and voice-10 prefix per language id 1..4 (MusicService, VoiceSelectionAdapter)
    private static final String[] VOICE_DIGIT = {"0", "2", "6", "4"}, VOICE_TEN = {"10", "30", "70", "50"};
    private static final List<String> MUSIC = List.of("music_one", "music_two", "music_three", "music_four");
    private static final List<String> SOUNDS = List.of("sound_rain", "sound_waves", "sound_birds");

    private static class User {
        int id, paiduser;
        String firstname, lastname, email, password, provider;
        LocalDateTime createdAt = LocalDateTime.now();
    }

    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> languages = new ArrayList<>();                 // index + 1 = language id
    private final Map<Integer, Map<String, String>> labels = new HashMap<>(); // language id -> key -> text
    private final Set<String> muscleVoices = new LinkedHashSet<>();           // voice name parts of the assets
    private final Set<String> files = new LinkedHashSet<>();                  // names under files/
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, JsonObject> sessions = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> bookings = new HashMap<>();        // user id -> booking
    private final SecureRandom random = new SecureRandom();
    private final byte[] wav = silentWav();
    private int nextId = 1;
    private volatile boolean paymentsEnabled;

    private StubServer(int port) throws IOException {
        List<String> rows = Files.readAllLines(Path.of("stubs/server/labels.tsv"), StandardCharsets.UTF_8);
        String[] head = rows.get(0).split("\t");
        for (int col = 1; col < head.length; col++) {
            languages.add(head[col]);
            labels.put(col, new LinkedHashMap<>());
        }
        for (String row : rows.subList(1, rows.size())) {
            String[] cells = row.split("\t", -1);
            for (int col = 1; col < head.length; col++) labels.get(col).put(cells[0], cells[col]);
        }
        try (DirectoryStream<Path> assets = Files.newDirectoryStream(Path.of("src/main/assets"), "*.json")) {
            for (Path asset : assets) {
                for (JsonElement group : JsonParser.parseString(Files.readString(asset)).getAsJsonArray()) {
                    for (JsonElement option : group.getAsJsonObject().getAsJsonArray("groupoptions")) {
                        muscleVoices.add(option.getAsJsonObject().get("voicepmrfile").getAsString());
                        muscleVoices.add(option.getAsJsonObject().get("vociesequentiarelaxationfile").getAsString());
                    }
                }
            }
        }
        for (int language = 1; language <= VOICE_DIGIT.length; language++) {
            for (String name : voiceNames(language)) files.add(name + ".wav");
        }
        for (String key : concat(MUSIC, SOUNDS)) {
            files.add(key + ".wav");
            files.add(key + ".png");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The stand-in for the payment provider: store-subscription is refused until this is switched on. */
    public void setPaymentsEnabled(boolean enabled) {
        paymentsEnabled = enabled;
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(server.base());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.startsWith("files/") && exchange.getRequestMethod().equals("GET")) {
                String name = path.substring("files/".length());
                if (!files.contains(name)) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, name.endsWith(".png") ? "image/png" : "audio/wav", name.endsWith(".png") ? picture(name) : wav);
                }
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            int status = 200;
            JsonObject answer;
            try {
                answer = answer(exchange.getRequestMethod() + " " + path, body(exchange), token,
                        host != null ? "http://" + host + "/" : base());
            } catch (Refusal r) {
                status = r.status;
                answer = reply(false, r.getMessage(), new JsonObject());
            } catch (RuntimeException e) {
                status = 500;
                answer = reply(false, "Server error: " + e, new JsonObject());
            }
            send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(400, "The request body is not a JSON object.");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject answer(String route, JsonObject body, String token, String base) {
        User user;
        switch (route) {
            case "GET api/language-type": {
                JsonArray list = new JsonArray();
                for (int i = 0; i < languages.size(); i++) {
                    JsonObject language = new JsonObject();
                    language.addProperty("id", i + 1);
                    language.addProperty("name", languages.get(i));
                    list.add(language);
                }
                return reply(true, "Languages", list);
            }
            case "POST api/language-text": {
                Map<String, String> texts = labels.get(integer(body, "language_id"));
                if (texts == null) throw new Refusal(404, "Unknown language.");
                JsonObject data = new JsonObject();
                texts.forEach(data::addProperty);
                return reply(true, "Labels", data);
            }
            case "POST api/all-music-audio": {
                int language = integer(body, "language_id");
                if (language < 1 || language > VOICE_DIGIT.length) throw new Refusal(404, "Unknown language.");
                JsonArray list = new JsonArray();
                // music and sounds too: MusicService keeps them beside the voices, FileUtils counts them against this list
                for (String name : concat(voiceNames(language), concat(MUSIC, SOUNDS))) {
                    JsonObject voice = new JsonObject();
                    voice.addProperty("name", name);
                    voice.addProperty("title", name);
                    voice.addProperty("url", base + "files/" + name + ".wav");
                    list.add(voice);
                }
                return reply(true, "Voice files", list);
            }
            case "GET api/music-audio": {
                JsonArray types = new JsonArray();
                int id = 1;
                for (List<String> keys : List.of(MUSIC, SOUNDS)) {
                    JsonObject type = new JsonObject();
                    type.addProperty("id", types.size() + 1);
                    type.addProperty("name", types.size() == 0 ? "Music" : "Sound");
                    JsonArray items = new JsonArray();
                    for (String key : keys) {
                        JsonObject item = new JsonObject();
                        item.addProperty("id", id++);
                        // Item names always come from the first language column of labels.tsv,
                        // whatever language the app uses.
                        item.addProperty("name", labels.get(1).getOrDefault(key, key));
                        item.addProperty("name_key", key);
                        item.addProperty("audio", base + "files/" + key + ".wav");
                        item.addProperty("image", base + "files/" + key + ".png");
                        item.addProperty("music_type_id", types.size() + 1);
                        items.add(item);
                    }
                    type.add("get_music_audios", items);
                    types.add(type);
                }
                return reply(true, "Music and sounds", types);
            }
            case "POST api/register": {
                String firstname = required(body, "firstname"), lastname = required(body, "lastname");
                String email = email(body), password = required(body, "password");
                if (password.length() < 6) throw new Refusal(422, "The password must be at least 6 characters.");
                if (findUser(email) != null) throw new Refusal(422, "The email has already been taken.");
                user = newUser(firstname, lastname, email, "email");
                user.password = hash(password);
                return reply(true, "Registered successfully.", signIn(user));
            }
            case "POST api/login": {
                String grant = text(body, "grant_type");
                String email = text(body, "username").toLowerCase();
                user = findUser(email);
                if (grant.equals("password")) {
                    if (user == null || user.password == null || !user.password.equals(hash(text(body, "password")))) {
                        throw new Refusal(401, "These credentials do not match our records.");
                    }
                } else if (grant.equals("social")) {
                    String provider = required(body, "provider");
                    // Only presence is checked: the access token is never verified with the
                    // provider, and any valid-looking address given as username gets an account.
                    required(body, "access_token");
                    if (!provider.equals("google") && !provider.equals("facebook")) throw new Refusal(422, "Unknown provider.");
                    if (user == null) {
                        String[] name = (text(body, "name").isEmpty() ? email.split("@")[0] : text(body, "name")).split(" ", 2);
                        user = newUser(name[0], name.length > 1 ? name[1] : "", email(body, "username"), provider);
                    }
                } else {
                    throw new Refusal(400, "Unsupported grant type.");
                }
                return reply(true, "Logged in successfully.", signIn(user));
            }
            case "POST api/forgot-password": {
                // No mail is sent; the reply only confirms that the address belongs to a user.
                if (findUser(email(body)) == null) throw new Refusal(404, "We can't find a user with that e-mail address.");
                return reply(true, "We have e-mailed your password reset link.", new JsonObject());
            }
            case "POST api/profile":
                return reply(true, "Profile", userJson(signedIn(token)));
            case "POST api/profile-update": {
                user = signedIn(token);
                String firstname = required(body, "firstname"), lastname = required(body, "lastname"), email = email(body);
                User owner = findUser(email);
                if (owner != null && owner != user) throw new Refusal(422, "The email has already been taken.");
                String newPassword = text(body, "newpassword");
                if (!newPassword.isEmpty()) {
                    if (user.password == null || !user.password.equals(hash(text(body, "oldpassword")))) {
                        throw new Refusal(422, "The current password is incorrect.");
                    }
                    if (newPassword.length() < 6) throw new Refusal(422, "The new password must be at least 6 characters.");
                    user.password = hash(newPassword);
                }
                user.firstname = firstname;
                user.lastname = lastname;
                user.email = email;
                return reply(true, "Profile updated successfully.", userJson(user));
            }
            case "POST api/logout":
                signedIn(token);
                tokens.remove(token);
                return reply(true, "Logged out successfully.", new JsonObject());
            case "POST api/delete-user": {
                int id = signedIn(token).id;
                users.remove(id);
                tokens.values().removeIf(owner -> owner == id);
                sessions.values().removeIf(session -> session.get("user_id").getAsInt() == id);
                bookings.remove(id);
                return reply(true, "Your account has been deleted.", new JsonObject());
            }
            case "POST api/check-plan": {
                user = signedIn(token);
                JsonObject plan = userJson(user);
                plan.addProperty("plan", user.paiduser == 1 ? "advanced" : trial(user) == 1 ? "trial" : "basic");
                return reply(true, "Plan", plan);
            }
            case "POST api/store-subscription": {
                user = signedIn(token);
                if (!paymentsEnabled) throw new Refusal(402, "The payment was declined.");
                // The stripeToken must be present but is never charged or checked; the amount,
                // product and interval below are fixed values.
                required(body, "stripeToken");
                JsonObject booking = bookings.get(user.id);
                // A second call for the same user returns the stored booking unchanged, so a new
                // bookingno is ignored.
                if (booking != null) return reply(true, "Card details updated.", booking);
                LocalDateTime now = LocalDateTime.now();
                booking = new JsonObject();
                booking.addProperty("idbooking", nextId++);
                booking.addProperty("bookingno", required(body, "bookingno"));
                booking.addProperty("user_id", user.id);
                booking.addProperty("subscriptionid", "sub_" + randomHex(8));
                booking.addProperty("subscriptioncreated", now.format(TIME));
                booking.addProperty("next_bill_date", now.plusMonths(1).format(DAY));
                booking.addProperty("subscriptionstatus", "active");
                booking.addProperty("subscriptionproduct", "Velderen Advanced");
                booking.addProperty("subscriptionamount", "4.99");
                booking.addProperty("subscriptioninterval", "month");
                booking.addProperty("subscriptionintervalcount", "1");
                booking.addProperty("subscriptioncollectionmethod", "charge_automatically");
                bookings.put(user.id, booking);
                user.paiduser = 1;
                return reply(true, "Subscription created.", booking);
            }
            case "POST api/booking": {
                JsonObject booking = bookings.get(signedIn(token).id);
                if (booking == null) throw new Refusal(404, "No subscription found.");
                return reply(true, "Booking", booking);
            }
            case "POST api/cancel-subscription": {
                user = signedIn(token);
                if (bookings.remove(user.id) == null) throw new Refusal(404, "No subscription found.");
                user.paiduser = 0;
                return reply(true, "Subscription cancelled.", new JsonObject());
            }
            case "POST api/create-user-session": {
                user = signedIn(token);
                JsonObject session = new JsonObject();
                session.addProperty("user_id", user.id);
                session.addProperty("user_session_id", nextId++);
                session.addProperty("createdon", LocalDateTime.now(ZoneOffset.UTC).format(TIME));
                setSession(session, body);
                sessions.put(session.get("user_session_id").getAsInt(), session);
                JsonObject data = session.deepCopy();
                data.addProperty("id", session.get("user_session_id").getAsInt());
                return reply(true, "Session created.", data);
            }
            case "POST api/update-user-session":
                return reply(true, "Session updated.", setSession(session(signedIn(token), body), body));
            case "POST api/get-user-session": {
                user = signedIn(token);
                JsonArray list = new JsonArray();
                for (JsonObject session : sessions.values()) {
                    if (session.get("user_id").getAsInt() == user.id) list.add(session);
                }
                JsonArray newestFirst = new JsonArray();
                for (int i = list.size() - 1; i >= 0; i--) newestFirst.add(list.get(i));
                return reply(true, "Sessions", newestFirst);
            }
            case "POST api/delete-user-session":
                sessions.remove(session(signedIn(token), body).get("user_session_id").getAsInt());
                return reply(true, "Session deleted.", new JsonObject());
            case "POST api/delete-user-all-session": {
                int id = signedIn(token).id;
                sessions.values().removeIf(session -> session.get("user_id").getAsInt() == id);
                return reply(true, "History cleared.", new JsonObject());
            }
            default:
                throw new Refusal(404, "No such endpoint: " + route);
        }
    }

    /** Every voice file name the app builds for a language: voice prefix v01..v10 (per language) + part. */
    private List<String> voiceNames(int language) {
        List<String> parts = new ArrayList<>();
        for (String program : new String[]{"pmr", "sr"}) {
            for (String kind : new String[]{"beginner", "expert", "short"}) {
                parts.add(program + "-intro-" + kind);
                parts.add(program + "-relax-" + kind);
            }
            for (String kind : new String[]{"beginner", "expert", "short", "long", "sleep"}) parts.add(program + "-end-" + kind);
        }
        for (int i = 1; i <= 10; i++) parts.add(String.format("ptn%02d", i));
        for (int i = 1; i <= 20; i++) parts.add(String.format("pre%02d", i));
        for (int i = 1; i <= 6; i++) parts.add("prc" + i);
        for (int i = 1; i <= 3; i++) parts.add(String.format("sre%02d", i));
        parts.add("tir-beginner");
        parts.add("tir-expert");
        parts.addAll(muscleVoices);
        List<String> names = new ArrayList<>();
        for (int voice = 1; voice <= 10; voice++) {
            String prefix = "v" + (voice < 10 ? VOICE_DIGIT[language - 1] + voice : VOICE_TEN[language - 1]);
            for (String part : parts) names.add(prefix + part);
        }
        return names;
    }

    private JsonObject setSession(JsonObject session, JsonObject body) {
        for (String key : new String[]{"sessionname", "duration", "ActualMuscleWorkByUser"}) {
            if (body.has(key) || !session.has(key)) session.addProperty(key, text(body, key));
        }
        for (String key : new String[]{"noofmuscle", "status"}) {
            if (body.has(key) || !session.has(key)) session.addProperty(key, integer(body, key));
        }
        return session;
    }

    private JsonObject session(User user, JsonObject body) {
        JsonObject session = sessions.get(integer(body, "user_session_id"));
        if (session == null || session.get("user_id").getAsInt() != user.id) throw new Refusal(404, "Session not found.");
        return session;
    }

    private User signedIn(String token) {
        if (token == null) throw new Refusal(401, "Please sign in to continue.");
        Integer id = tokens.get(token);
        if (id == null) throw new Refusal(401, "Unauthenticated.");
        return users.get(id);
    }

    private User newUser(String firstname, String lastname, String email, String provider) {
        User user = new User();
        user.id = nextId++;
        user.firstname = firstname;
        user.lastname = lastname;
        user.email = email;
        user.provider = provider;
        users.put(user.id, user);
        return user;
    }

    private User findUser(String email) {
        for (User user : users.values()) {
            if (user.email.equals(email)) return user;
        }
        return null;
    }

    private JsonObject signIn(User user) {
        String token = randomHex(32);
        tokens.put(token, user.id);
        JsonObject data = new JsonObject();
        data.add("user", userJson(user));
        data.addProperty("token", token);
        return data;
    }

    private static int trial(User user) {
        return user.paiduser == 0 && ChronoUnit.DAYS.between(user.createdAt, LocalDateTime.now()) < TRIAL_DAYS ? 1 : 0;
    }

    private static JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("firstname", user.firstname);
        json.addProperty("lastname", user.lastname);
        json.addProperty("email", user.email);
        json.addProperty("provider", user.provider);
        // free_user is a fixed 0 for every user.
        json.addProperty("free_user", 0);
        json.addProperty("paiduser", user.paiduser);
        json.addProperty("istrialuser", trial(user));
        json.addProperty("created_at", user.createdAt.format(TIME));
        return json;
    }

    private static JsonObject reply(boolean success, String message, JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("success", success);
        json.addProperty("message", message);
        json.add("data", data);
        return json;
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static String required(JsonObject body, String key) {
        String value = text(body, key);
        if (value.isEmpty()) throw new Refusal(422, "The " + key + " field is required.");
        return value;
    }

    private static String email(JsonObject body) {
        return email(body, "email");
    }

    private static String email(JsonObject body, String key) {
        String email = required(body, key).toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(422, "The " + key + " must be a valid email address.");
        return email;
    }

    private static int integer(JsonObject body, String key) {
        String value = text(body, key);
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Refusal(422, "The " + key + " must be a number.");
        }
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    private static String hash(String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /** One second of silence: 8 kHz, 8-bit mono PCM. */
    private static byte[] silentWav() {
        int samples = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        byte[] silence = new byte[samples];
        Arrays.fill(silence, (byte) 0x80);
        return wav.put(silence).array();
    }

    /** A music or sound picture's stand-in: a 64 x 64 square of one light colour, its hue the item's place in the catalogue. */
    private static byte[] picture(String name) {
        List<String> keys = concat(MUSIC, SOUNDS);
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, java.awt.Color.HSBtoRGB(keys.indexOf(name.replace(".png", "")) / (float) keys.size(), 0.4f, 0.95f));
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 64, 64, pixels, 0, 64);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
