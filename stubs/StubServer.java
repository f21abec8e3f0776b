/*
 * StubServer: stand-ins for every server the app talks to, in one JDK-only program that listens on
 * one loopback port (127.0.0.1 only). Start it from the project's root:
 *     java stubs/StubServer.java [port]        (port 8787 by default)
 * and point the app at it with -Dsyvero.auth.base=http://127.0.0.1:PORT
 * -Dsyvero.sync.base=http://127.0.0.1:PORT -Dsyvero.rates.url=http://127.0.0.1:PORT/v3/portal/rates.
 * - Sign-in (SyveroIdAuthManager), a plain stand-in: opening /auth/syvero-id/mobile?state=&code_challenge=
 *   signs that login in as the user of stubs/user.json and offers the vazinaccounting://auth return link;
 *   /api/mobile/session/poll answers pending until then, exchange takes the link's code once (both check
 *   the PKCE verifier), /me answers live tokens and 401 for others, revoke ends a token.
 * - Sync (CloudSyncEngine), a working replacement: /api/health, /api/recovery-readiness; per signed-in
 *   user /api/suite/workspace keeps the last workspace and its revision (409 to a stale
 *   expected_revision unless force); /api/v1/postings keeps postings per API key, once per idempotency key.
 * - Rates (SyveroBankBridge): /v3/portal/rates serves stubs/rates.json.
 * - Update feed (AppUpdateManager): /api/mobile/app/latest serves stubs/latest.json.
 * All state is in memory. The tests start it in-process on a free port: new StubServer(0).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    static final class Session { String token, sub; long expiresAt; boolean revoked; }
    static final class Login { String challenge, code; long created; boolean codeUsed; Session session; }
    static final class Workspace { int revision; String json = "null"; }

    /** The data files' text; a test may replace one to serve other data. */
    public volatile String user, rates, latest;
    private final Map<String, Login> logins = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Workspace> workspaces = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> postings = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;

    public StubServer(int port) throws IOException {
        Path dir = Path.of(System.getProperty("stubs.dir", "stubs"));
        user = Files.readString(dir.resolve("user.json"));
        rates = Files.readString(dir.resolve("rates.json"));
        latest = Files.readString(dir.resolve("latest.json"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        String b = s.baseUrl();
        System.out.println("Syvero stubs on " + b + "; run the app with\n  -Dsyvero.auth.base=" + b
                + " -Dsyvero.sync.base=" + b + " -Dsyvero.rates.url=" + b + "/v3/portal/rates");
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Ends every session as if its time had run out. */
    public void expireSessions() { for (Session s : sessions.values()) s.expiresAt = 0; }

    /** The revision of the workspace kept for a user (0: none). */
    public int revision(String sub) { Workspace w = workspaces.get(sub); return w == null ? 0 : w.revision; }

    public int postingCount(String apiKey) { Map<String, String> m = postings.get(apiKey); return m == null ? 0 : m.size(); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        int code = 200;
        String out;
        try {
            switch (ex.getRequestMethod() + " " + path) {
                case "GET /auth/syvero-id/mobile": {
                    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                    String state = q.get("state"), challenge = q.get("code_challenge");
                    if (state == null || challenge == null) throw new IllegalArgumentException();
                    Login l = new Login();
                    l.challenge = challenge;
                    l.created = System.currentTimeMillis();
                    l.code = random();
                    l.session = newSession();
                    logins.put(state, l);
                    String link = "vazinaccounting://auth?code=" + l.code + "&state=" + state;
                    reply(ex, 200, "text/html; charset=utf-8", "<html><body><p>Signed in as "
                            + str(field(field(user, "identity"), "name")) + ".</p><a href=\"" + link + "\">Return to the app</a></body></html>");
                    return;
                }
                case "POST /api/mobile/session/poll": {
                    Login l = logins.get(String.valueOf(str(field(body, "state"))));
                    if (l == null) out = "{\"ok\":true,\"status\":\"pending\"}";
                    else if (!s256(str(field(body, "code_verifier"))).equals(l.challenge)) { code = 400; out = "{\"ok\":false,\"error\":\"invalid_verifier\"}"; }
                    else if (System.currentTimeMillis() - l.created >= 10 * 60 * 1000L) out = "{\"ok\":true,\"status\":\"expired\"}";
                    else out = signedIn(l.session);
                    break;
                }
                case "POST /api/mobile/session/exchange": {
                    String c = str(field(body, "code")), verifier = s256(str(field(body, "code_verifier")));
                    Login found = null;
                    for (Login l : logins.values()) if (l.code.equals(c)) found = l;
                    synchronized (this) {
                        if (found == null || found.codeUsed || !verifier.equals(found.challenge)
                                || System.currentTimeMillis() - found.created >= 10 * 60 * 1000L) {
                            code = 400; out = "{\"ok\":false,\"error\":\"invalid_grant\"}";
                        } else { found.codeUsed = true; out = signedIn(found.session); }
                    }
                    break;
                }
                case "GET /api/mobile/session/me":
                    if (live(bearer) == null) { code = 401; out = "{\"ok\":false,\"error\":\"unauthorized\"}"; }
                    else out = "{\"ok\":true,\"identity\":" + field(user, "identity") + ",\"organizations\":" + field(user, "organizations") + "}";
                    break;
                case "POST /api/mobile/session/revoke": {
                    Session s = sessions.get(bearer);
                    if (s != null) s.revoked = true;
                    out = "{\"ok\":true}";
                    break;
                }
                case "GET /api/health": out = "{\"ok\":true,\"data\":{\"version\":\"stub-1.0\"}}"; break;
                case "GET /api/recovery-readiness": out = "{\"ok\":true}"; break;
                case "GET /api/suite/workspace":
                case "POST /api/suite/workspace": {
                    Session s = live(bearer);
                    if (s == null) { code = 401; out = "{\"ok\":false,\"error\":\"unauthorized\"}"; break; }
                    Workspace w = workspaces.computeIfAbsent(s.sub, k -> new Workspace());
                    synchronized (w) {
                        if (ex.getRequestMethod().equals("GET")) {
                            out = "{\"ok\":true,\"data\":{\"exists\":" + (w.revision > 0) + ",\"revision\":" + w.revision + ",\"workspace\":" + w.json + "}}";
                            break;
                        }
                        String ws = field(body, "workspace"), expected = field(body, "expected_revision");
                        if (ws == null || !ws.startsWith("{")) throw new IllegalArgumentException();
                        // Nothing kept yet, or force: accept; else the device must name the kept revision.
                        if (!"true".equals(field(body, "force")) && w.revision > 0
                                && (expected == null || Integer.parseInt(expected) != w.revision)) {
                            code = 409; out = "{\"ok\":false,\"error\":\"revision_conflict\",\"data\":{\"revision\":" + w.revision + "}}";
                        } else {
                            w.revision++;
                            w.json = ws;
                            out = "{\"ok\":true,\"data\":{\"revision\":" + w.revision + "}}";
                        }
                    }
                    break;
                }
                case "POST /api/v1/postings": {
                    String key = str(field(body, "idempotency_key"));
                    if (bearer.isEmpty()) { code = 401; out = "{\"ok\":false,\"error\":\"unauthorized\"}"; break; }
                    if (key == null) throw new IllegalArgumentException();
                    boolean created = postings.computeIfAbsent(bearer, k -> new ConcurrentHashMap<>()).putIfAbsent(key, body) == null;
                    code = created ? 201 : 200;
                    out = "{\"ok\":true,\"data\":{\"idempotency_key\":\"" + key + "\",\"replayed\":" + !created + "}}";
                    break;
                }
                case "GET /v3/portal/rates": out = rates; break;
                case "GET /api/mobile/app/latest": out = latest; break;
                default: code = 404; out = "{\"ok\":false,\"error\":\"not_found\"}";
            }
        } catch (RuntimeException e) {
            code = 400;
            out = "{\"ok\":false,\"error\":\"bad_request\"}";
        }
        reply(ex, code, "application/json; charset=utf-8", out);
    }

    private Session newSession() {
        Session s = new Session();
        s.token = "vma1." + random();
        s.sub = str(field(field(user, "identity"), "sub"));
        s.expiresAt = System.currentTimeMillis() / 1000L + 30L * 24 * 3600;
        sessions.put(s.token, s);
        return s;
    }

    private Session live(String token) {
        Session s = sessions.get(token);
        return s != null && !s.revoked && s.expiresAt > System.currentTimeMillis() / 1000L ? s : null;
    }

    private String signedIn(Session s) {
        return "{\"ok\":true,\"status\":\"authenticated\",\"token\":\"" + s.token + "\",\"expires_at\":" + s.expiresAt
                + ",\"identity\":" + field(user, "identity") + ",\"organizations\":" + field(user, "organizations")
                + ",\"personal_space\":{\"exists\":false}}";
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String random() {
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** PKCE S256: base64url without padding of SHA-256 over the verifier's ASCII bytes. */
    private static String s256(String verifier) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(h);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // A minimal JSON reader (a bare `java` run has no JSON library): field gives the raw text of
    // one member of an object, str the content of a JSON string without escapes (enough for the
    // tokens, codes, keys and names used here).

    static String field(String json, String key) {
        if (json == null) return null;
        int[] p = {json.indexOf('{') + 1};
        while (true) {
            skipWs(json, p);
            if (p[0] <= 0 || p[0] >= json.length() || json.charAt(p[0]) != '"') return null;
            int k = p[0];
            skipValue(json, p);
            String name = json.substring(k + 1, p[0] - 1);
            skipWs(json, p);
            p[0]++; // ':'
            skipWs(json, p);
            int v = p[0];
            skipValue(json, p);
            if (name.equals(key)) return json.substring(v, p[0]);
            skipWs(json, p);
            if (p[0] < json.length() && json.charAt(p[0]) == ',') p[0]++;
        }
    }

    static String str(String raw) {
        return raw != null && raw.length() >= 2 && raw.startsWith("\"") ? raw.substring(1, raw.length() - 1) : null;
    }

    private static void skipWs(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }

    private static void skipValue(String s, int[] p) {
        char c = s.charAt(p[0]);
        if (c == '"') {
            p[0]++;
            while (s.charAt(p[0]) != '"') p[0] += s.charAt(p[0]) == '\\' ? 2 : 1;
            p[0]++;
        } else if (c == '{' || c == '[') {
            int depth = 0;
            do {
                c = s.charAt(p[0]);
                if (c == '"') { skipValue(s, p); continue; }
                if (c == '{' || c == '[') depth++;
                else if (c == '}' || c == ']') depth--;
                p[0]++;
            } while (depth > 0);
        } else {
            while (p[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
        }
    }
}
