/*
 * Stand-in for the Sail backend and the other outside servers the app talks to, which cannot be
 * had here. One HTTPS server on 127.0.0.1:443 routes on the Host header (the test JVM maps every
 * host the app names to 127.0.0.1 through stubs/backend/hosts) and does the real work:
 *   connect-api-prod.service.example  verify codes (printed to stdout, as a mail gateway would),
 *       login, bearer tokens with expiry (401 when missing, wrong, expired or revoked), refresh,
 *       logout, strategy list, profiles, scene info, feedback, IP info, /status
 *   service.example                   user/refresh (the background refresh)
 *   connect-api-prod.example          the built-in default profile URLs /user/strategies/<id>
 *   update-server.example             the version record
 *   download.example                  the diagnosis config
 *   app.example                       the privacy and help pages
 *   sentry.example                    Sentry envelopes (kept for the tests)
 *   the speed-check sites             the status data/sites.json gives each
 * Every reply is computed from the request and the data files in -Dstandin.data (default
 * stubs/backend/data).
 *
 * TLS: the key is read from -Dstandin.keystore (default target/stand-in.p12, PKCS12, password
 * stand-in, alias stand-in). The build makes it with:
 *   keytool -genkeypair -keystore target/stand-in.p12 -storetype PKCS12 -storepass stand-in
 *     -keypass stand-in -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in
 *     -ext SAN=dns:localhost,dns:connect-api-prod.service.example,dns:connect-api-prod.example,dns:service.example,dns:update-server.example,dns:download.example,dns:app.example,dns:sentry.example,dns:gmail.com,dns:chatgpt.com,dns:api.anthropic.com,dns:manus.im,dns:www.baidu.com,dns:health.corp.example,dns:oa.corp.example,dns:api.chat.example,ip:127.0.0.1
 * Other settings: -Dstandin.port (default 443), -Dstandin.tokenHours (token lifetime, default 168).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    static final String API_HOST = "connect-api-prod.service.example";
    private static final String HOLDER_THREAD = "standin-backend";
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final Pattern ACCOUNT = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+|\\+?[0-9]{6,15}");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]+");
    private static final Pattern DEFAULT_PROFILE = Pattern.compile("/user/strategies/([^/]+)");
    private static final Pattern SENTRY_ENVELOPE = Pattern.compile("/api/([0-9A-Za-z_-]+)/envelope/?");

    private static Backend running;

    private final Path dataDir;
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private Thread holder;

    // Data from the data folder (reloaded by reset()).
    private JSONArray strategies;
    private JSONObject version;
    private JSONObject scenes;
    private JSONArray isps;
    private JSONArray sites;
    private String diagnosisConfig;
    private final Map<String, String> profiles = new HashMap<>();
    private final Map<String, String> pages = new HashMap<>();

    // State made by requests (forgotten by reset()).
    private record Code(String code, long issuedAt) {}
    private record Token(String account, long expiresAt, boolean revoked) {}
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<JSONObject> feedbacks = new ArrayList<>();
    private final List<String> envelopes = new ArrayList<>();
    private final Set<String> refusedHosts = new HashSet<>();

    private Backend(Path dataDir) {
        this.dataDir = dataDir;
        loadData();
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts the server once per JVM and returns the running instance. */
    public static synchronized Backend start() {
        if (running != null && running.holder.isAlive()) {
            return running;
        }
        Backend b = new Backend(Paths.get(System.getProperty("standin.data", "stubs/backend/data")));
        try {
            b.listen();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in backend failed to start: " + e, e);
        }
        running = b;
        return b;
    }

    /** Stops the server (port 443 is free afterwards). */
    public synchronized void stop() {
        holder.interrupt();
        try {
            holder.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (Backend.class) {
            if (running == this) running = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        Backend b = start();
        b.holder.join();
    }

    private void listen() throws Exception {
        int port = Integer.getInteger("standin.port", 443);
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        try {
            server = HttpsServer.create(address, 64);
        } catch (BindException e) {
            // A copy of this class from another class loader (Robolectric gives each sandbox its
            // own) may hold the port in this JVM: stop it through its holder thread, then retry.
            if (!stopOtherCopy()) throw e;
            server = HttpsServer.create(address, 64);
        }
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-backend-worker");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
        // The holder thread starts the server (so its dispatcher thread is a daemon too and does
        // not keep the JVM alive) and stops it when interrupted.
        CountDownLatch started = new CountDownLatch(1);
        holder = new Thread(() -> {
            try {
                server.start();
                log("listening on https://" + address.getHostString() + ":" + port + ", data " + dataDir.toAbsolutePath());
            } finally {
                started.countDown();
            }
            try {
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                server.stop(0);
                log("stopped");
            }
        }, HOLDER_THREAD);
        holder.setDaemon(true);
        holder.start();
        started.await();
    }

    private static boolean stopOtherCopy() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (HOLDER_THREAD.equals(t.getName()) && t.isAlive()) {
                t.interrupt();
                t.join(5000);
                return true;
            }
        }
        return false;
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keystore", "target/stand-in.p12");
        char[] password = "stand-in".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        // The JDK's own TLS, whatever provider a test sandbox may have put first.
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }

    // ---------------------------------------------------------------- data

    private void loadData() {
        try {
            strategies = new JSONArray(read("strategies.json"));
            version = new JSONObject(read("version.json"));
            scenes = new JSONObject(read("scenes.json"));
            isps = new JSONArray(read("isp.json"));
            sites = new JSONArray(read("sites.json"));
            diagnosisConfig = read("diagnostics_config.json");
            new JSONObject(diagnosisConfig); // must be valid JSON
            profiles.clear();
            pages.clear();
            try (var files = Files.list(dataDir.resolve("profiles"))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String name = p.getFileName().toString();
                    if (name.endsWith(".json")) {
                        String text = Files.readString(p, StandardCharsets.UTF_8);
                        new JSONObject(text); // must be valid JSON
                        profiles.put(name.substring(0, name.length() - 5), text);
                    }
                }
            }
            try (var files = Files.list(dataDir.resolve("pages"))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    pages.put(p.getFileName().toString(), Files.readString(p, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in backend: cannot read data in " + dataDir.toAbsolutePath(), e);
        } catch (JSONException e) {
            throw new IllegalStateException("stand-in backend: bad JSON in " + dataDir.toAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    private String read(String name) throws IOException {
        return Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- public test API

    /** The newest unused verify code issued for the account, or null. */
    public synchronized String lastCodeFor(String account) {
        Code c = codes.get(normalize(account));
        return c == null ? null : c.code();
    }

    public synchronized List<JSONObject> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public synchronized List<String> sentryEnvelopes() {
        return new ArrayList<>(envelopes);
    }

    public synchronized boolean isTokenValid(String token) {
        Token t = tokens.get(token);
        return t != null && !t.revoked() && t.expiresAt() > System.currentTimeMillis();
    }

    /** Issues a token for the account that expires at the given time (it may be near or past). */
    public synchronized String issueToken(String account, long expiresAtMillis) {
        String token = newToken();
        tokens.put(token, new Token(normalize(account), expiresAtMillis, false));
        return token;
    }

    public synchronized void revokeAll() {
        tokens.replaceAll((k, t) -> new Token(t.account(), t.expiresAt(), true));
    }

    public synchronized void setVersionRecord(JSONObject record) {
        version = record;
    }

    public synchronized void setStrategies(JSONArray list) {
        strategies = list;
    }

    /** A host that is not serving answers 503 to everything. */
    public synchronized void setServing(String host, boolean on) {
        if (on) refusedHosts.remove(host.toLowerCase(Locale.ROOT));
        else refusedHosts.add(host.toLowerCase(Locale.ROOT));
    }

    /** Reloads the data files and forgets tokens, codes, feedback, envelopes and refused hosts. */
    public synchronized void reset() {
        loadData();
        codes.clear();
        tokens.clear();
        feedbacks.clear();
        envelopes.clear();
        refusedHosts.clear();
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String host = hostOf(ex);
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            String body = readBody(ex);
            synchronized (this) {
                reply = route(ex, method, host, path, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "stand-in error: " + e);
        }
        log(method + " https://" + host + path + " -> " + reply.status);
        reply.send(ex);
    }

    private Reply route(HttpExchange ex, String method, String host, String path, String body) {
        if (refusedHosts.contains(host)) {
            return API_HOST.equals(host) || "service.example".equals(host)
                    ? Reply.envelope(503, 50300, host + " is not serving", null)
                    : Reply.text(503, host + " is not serving");
        }
        switch (host) {
            case API_HOST:
                return api(ex, method, path, body);
            case "service.example":
                if (!path.equals("/user/refresh")) return Reply.envelope(404, 40400, "no such endpoint: " + path, null);
                if (!method.equals("POST")) return Reply.envelope(405, 40500, "method not allowed: " + method, null);
                return refresh(ex);
            case "connect-api-prod.example": {
                Matcher m = DEFAULT_PROFILE.matcher(path);
                return m.matches() ? getOnly(method, () -> profile(m.group(1))) : notFound(path);
            }
            case "update-server.example":
                return path.equals("/queryClientUpdate")
                        ? getOnly(method, () -> Reply.json(200, version.toString())) : notFound(path);
            case "download.example":
                return path.equals("/android-diagnostics-config-v1.json")
                        ? getOnly(method, () -> Reply.json(200, diagnosisConfig)) : notFound(path);
            case "app.example": {
                String page = path.startsWith("/pages/") ? pages.get(path.substring(7)) : null;
                return page != null
                        ? getOnly(method, () -> new Reply(200, "text/html;charset=utf-8", page)) : notFound(path);
            }
            case "sentry.example":
                return sentry(ex, method, path, body);
            default:
                return site(method, host, path);
        }
    }

    private Reply api(HttpExchange ex, String method, String path, String body) {
        if (path.startsWith("/profiles/") && path.endsWith(".json")) {
            return getOnly(method, () -> profile(path.substring(10, path.length() - 5)));
        }
        String wanted;
        boolean needsToken = true;
        switch (path) {
            case "/verifycode": case "/login": wanted = "POST"; needsToken = false; break;
            case "/status": wanted = "GET"; needsToken = false; break;
            case "/user/strategies": wanted = "GET"; break;
            case "/user/logout": case "/user/detectSceneInfo": case "/user/feedback":
            case "/user/refresh": case "/user/detectIpInfo": wanted = "POST"; break;
            default: return Reply.envelope(404, 40400, "no such endpoint: " + path, null);
        }
        if (!method.equals(wanted)) return Reply.envelope(405, 40500, "method not allowed: " + method, null);
        String token = null;
        if (needsToken) {
            Reply denied = checkToken(ex);
            if (denied != null) return denied;
            token = bearer(ex);
        }
        switch (path) {
            case "/verifycode": return verifyCode(body);
            case "/login": return login(body);
            case "/status": return status(ex);
            case "/user/strategies": return strategyList();
            case "/user/logout": return logout(token);
            case "/user/detectSceneInfo": return sceneInfo(body);
            case "/user/feedback": return feedback(token, body);
            case "/user/refresh": return refresh(ex);
            default: return ipInfo(ex);
        }
    }

    private interface Action { Reply run(); }

    private static Reply getOnly(String method, Action action) {
        if (!method.equals("GET") && !method.equals("HEAD")) return Reply.text(405, "method not allowed: " + method);
        return action.run();
    }

    private static Reply notFound(String path) {
        return Reply.text(404, "not found: " + path);
    }

    // ---------------------------------------------------------------- tokens

    /** Null when the request carries a valid bearer token, else the 401 reply. */
    private Reply checkToken(HttpExchange ex) {
        String token = bearer(ex);
        if (token == null) return Reply.envelope(401, 40101, "missing bearer token", null);
        Token t = tokens.get(token);
        if (t == null) return Reply.envelope(401, 40102, "invalid token", null);
        if (t.revoked()) return Reply.envelope(401, 40104, "token revoked", null);
        if (t.expiresAt() <= System.currentTimeMillis()) return Reply.envelope(401, 40103, "token expired", null);
        return null;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String token = h.substring(7).trim();
        return token.isEmpty() ? null : token;
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A new token for the account with the configured lifetime, as {"token","expire"}. */
    private JSONObject grant(String account) {
        long hours = Long.getLong("standin.tokenHours", 168L);
        Instant expire = Instant.now().plus(hours, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        String token = newToken();
        tokens.put(token, new Token(account, expire.toEpochMilli(), false));
        return obj("token", token, "expire", expire.toString());
    }

    // ---------------------------------------------------------------- endpoints

    private Reply verifyCode(String body) {
        JSONObject req = jsonBody(body);
        if (req == null || !req.has("account")) return badRequest("body must be a JSON object with \"account\"");
        String account = normalize(req.optString("account"));
        if (!ACCOUNT.matcher(account).matches()) return Reply.fail(10001, "invalid account: " + account);
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(account, new Code(code, System.currentTimeMillis()));
        log("verify code for " + account + ": " + code);
        return Reply.ok(new JSONObject());
    }

    private Reply login(String body) {
        JSONObject req = jsonBody(body);
        if (req == null || !req.has("UserName") || !req.has("VerifyCode")) {
            return badRequest("body must be a JSON object with \"UserName\" and \"VerifyCode\"");
        }
        String account = normalize(req.optString("UserName"));
        Code issued = codes.get(account);
        if (issued == null || !issued.code().equals(req.optString("VerifyCode").trim())) {
            return Reply.fail(10002, "wrong verify code");
        }
        if (System.currentTimeMillis() - issued.issuedAt() > CODE_LIFETIME_MS) {
            return Reply.fail(10003, "verify code expired");
        }
        codes.remove(account); // a code is accepted once
        log("login " + account);
        return Reply.ok(grant(account));
    }

    private Reply logout(String token) {
        Token t = tokens.get(token);
        tokens.put(token, new Token(t.account(), t.expiresAt(), true));
        log("logout " + t.account());
        return Reply.ok(new JSONObject());
    }

    private Reply refresh(HttpExchange ex) {
        Reply denied = checkToken(ex);
        if (denied != null) return denied;
        String old = bearer(ex);
        Token t = tokens.get(old);
        tokens.put(old, new Token(t.account(), t.expiresAt(), true)); // the old token stops working
        log("refresh token of " + t.account());
        return Reply.ok(grant(t.account()));
    }

    private Reply strategyList() {
        return Reply.ok(obj("strategyList", strategies));
    }

    private Reply profile(String id) {
        String text = ID.matcher(id).matches() ? profiles.get(id) : null;
        return text == null ? notFound("profile " + id) : Reply.json(200, text);
    }

    private Reply sceneInfo(String body) {
        JSONObject req = jsonBody(body);
        if (req == null) return badRequest("body must be a JSON object");
        JSONObject network = req.optJSONObject("network");
        JSONObject location = req.optJSONObject("location");
        String wifi = network == null ? "" : network.optString("wifiName").trim();
        // A listed Wi-Fi name decides the scene; the app may send the SSID in quotes.
        if (wifi.length() > 1 && wifi.startsWith("\"") && wifi.endsWith("\"")) wifi = wifi.substring(1, wifi.length() - 1);
        JSONArray known = scenes.optJSONArray("wifi");
        for (int i = 0; known != null && i < known.length(); i++) {
            JSONObject w = known.optJSONObject(i);
            if (w != null && w.optString("name").equals(wifi)) {
                return Reply.ok(obj("regionId", w.optString("regionId"), "officeId", w.optString("officeId")));
            }
        }
        String outOffice = scenes.optString("outOfficeId", "outOffice");
        double lat = number(location == null ? null : location.optString("latitude", null));
        double lon = number(location == null ? null : location.optString("longitude", null));
        JSONObject box = scenes.optJSONObject("mainLandBox");
        boolean inMainLand = box != null && !Double.isNaN(lat) && !Double.isNaN(lon)
                && lat >= box.optDouble("minLatitude") && lat <= box.optDouble("maxLatitude")
                && lon >= box.optDouble("minLongitude") && lon <= box.optDouble("maxLongitude");
        return Reply.ok(obj("regionId", inMainLand ? "mainLand" : "abroad", "officeId", outOffice));
    }

    private Reply feedback(String token, String body) {
        JSONObject req = jsonBody(body);
        if (req == null) return badRequest("body must be a JSON object");
        JSONObject record = obj("account", tokens.get(token).account(),
                "strategy", req.optString("acceeStrategy"),
                "issueType", req.optInt("issueType", 0),
                "issueDescription", req.optString("issueDescription"),
                "invalidWebDesc", req.optString("invalidWebDesc"),
                "time", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        feedbacks.add(record);
        log("feedback " + record);
        return Reply.ok(new JSONObject());
    }

    private Reply ipInfo(HttpExchange ex) {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        String isp = "";
        int best = -1;
        for (int i = 0; i < isps.length(); i++) {
            JSONObject e = isps.optJSONObject(i);
            String prefix = e == null ? "" : e.optString("prefix");
            if (!prefix.isEmpty() && ip.startsWith(prefix) && prefix.length() > best) {
                best = prefix.length();
                isp = e.optString("isp");
            }
        }
        return Reply.ok(obj("ip", ip, "isp", isp));
    }

    private Reply status(HttpExchange ex) {
        return Reply.ok(obj("serverTime", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(),
                "clientIp", ex.getRemoteAddress().getAddress().getHostAddress(),
                "host", hostOf(ex)));
    }

    private Reply sentry(HttpExchange ex, String method, String path, String body) {
        if (!SENTRY_ENVELOPE.matcher(path).matches()) return notFound(path);
        if (!method.equals("POST")) return Reply.text(405, "method not allowed: " + method);
        String auth = ex.getRequestHeaders().getFirst("X-Sentry-Auth");
        String query = ex.getRequestURI().getQuery();
        // Only the presence of sentry_key is checked here, whereas Sentry itself refuses a key
        // that does not belong to the project.
        if ((auth == null || !auth.contains("sentry_key=")) && (query == null || !query.contains("sentry_key="))) {
            return Reply.json(401, "{\"detail\":\"missing authorization information\"}");
        }
        envelopes.add(body);
        log("sentry envelope (" + body.length() + " chars)");
        return Reply.json(200, "{}");
    }

    private Reply site(String method, String host, String path) {
        for (int i = 0; i < sites.length(); i++) {
            JSONObject s = sites.optJSONObject(i);
            if (s == null || !s.optString("host").equals(host)) continue;
            String wanted = s.optString("path", "");
            if (!wanted.isEmpty() && !wanted.equals(path)) continue;
            if (!method.equals("GET") && !method.equals("HEAD")) return Reply.text(405, "method not allowed: " + method);
            int code = s.optInt("status", 200);
            // A matched site answers this short text with the status from the data file, while the
            // real sites serve their own pages.
            return Reply.text(code, host + " stand-in: " + code);
        }
        return notFound(host + path);
    }

    // ---------------------------------------------------------------- helpers

    private static Reply badRequest(String why) {
        return Reply.envelope(400, 40000, "bad request: " + why, null);
    }

    private static String hostOf(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) return "";
        h = h.trim().toLowerCase(Locale.ROOT);
        int colon = h.lastIndexOf(':');
        return colon > 0 && h.indexOf(']') < colon ? h.substring(0, colon) : h;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("gzip")) in = new GZIPInputStream(in);
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JSONObject jsonBody(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static double number(String s) {
        try {
            return s == null ? Double.NaN : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String normalize(String account) {
        return account == null ? "" : account.trim().toLowerCase(Locale.ROOT);
    }
}
