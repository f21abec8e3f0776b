/*
 * Runs the Syvero ID sign-in for the app and keeps the signed-in session in private
 * SharedPreferences. prepareMobileAuthorizeUrl stores a random state and verifier, then
 * startSecureSso opens the sign-in page in the system browser. The login finishes through one of
 * two paths: a deep link handled by handleCallbackUri, or the 2-second poll loop. Both paths end
 * in persistAuthenticatedResponse, which clears the pending keys, stores the token through
 * SecureVault and syncs organizations into LocalAccountingDb. The shared pollGeneration counter
 * and exchangeInFlight flag keep the two paths from running the same login twice, and listener
 * callbacks are delivered on the main thread through mainHandler.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Secure Syvero ID bridge: external browser (Custom Tabs extras) + PKCE (code_challenge / code_verifier),
 * vazinaccounting://auth and accounting.ledgerhub.example/auth/syvero-id/app-return callbacks,
 * background /api/mobile/session/poll if callback never fires, silent exchange + encrypted vault.
 */
public final class SyveroIdAuthManager {

    /**
     * Default issuer for identities whose response carries no issuer field; getIssuer also falls
     * back to it, which keeps database names stable for such accounts.
     */
    public static final String ISSUER_URL = "https://id.ledgerhub.example";
    /**
     * Every mobile session endpoint (poll, exchange, me, revoke), the authorize page and the update
     * feed are built from this origin: baseUrl() gives the system property syvero.auth.base, or
     * this address when it is unset.
     */
    public static final String BASE_URL = "https://accounting.ledgerhub.example";

    static String baseUrl() {
        return System.getProperty("syvero.auth.base", BASE_URL);
    }

    private static final String AUTH_PREFS = "syvero_id_auth_secure";
    /**
     * Generation counter for poll loops: each loop records the value it got at start and exits
     * once any caller increments it, so there is at most one live loop per generation.
     */
    private static final AtomicInteger pollGeneration = new AtomicInteger(0);
    /**
     * Set while a deep-link code exchange is running; pollPendingOnceBlocking checks it so the
     * poll path does not try to finish the same login at the same time.
     */
    private static volatile boolean exchangeInFlight = false;

    /**
     * Bound to the main looper so callbacks raised on worker threads can touch views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives the outcome of sign-in or refresh; the calls made from worker threads are posted to
     * the main thread, but early exits in handleCallbackUri call it directly on the caller's
     * thread.
     */
    public interface AuthCallback {
        void onAuthSuccess(final String displayName);
        void onAuthError(final String errorMessage);
    }

    private SyveroIdAuthManager() {}

    /**
     * Always goes through the application context, so every Activity reads and writes the same
     * preference file.
     */
    private static SharedPreferences authPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Needs all three at once: a token with the "vma1." prefix, a non-empty subject, and an
     * expires_at (in epoch seconds) later than now. For example, expires_at 1000 at now 999 is
     * signed in, but at now 1000 it is not.
     */
    public static boolean isSignedIn(Context ctx) {
        SharedPreferences p = authPrefs(ctx);
        String token = getToken(ctx);
        String sub = p.getString("sub", "");
        long exp = p.getLong("expires_at", 0L);
        long now = System.currentTimeMillis() / 1000L;
        return token != null && token.startsWith("vma1.") && sub != null && !sub.isEmpty() && exp > now;
    }

    /**
     * A login counts as pending only if both state and verifier exist and it started less than 10
     * minutes ago (600000 ms). A missing pending_ts reads as 0, which always fails the age check.
     */
    public static boolean hasPendingLogin(Context ctx) {
        SharedPreferences p = authPrefs(ctx);
        String state = p.getString("pending_state", "");
        String verifier = p.getString("pending_verifier", "");
        long ts = p.getLong("pending_ts", 0);
        return state != null && !state.isEmpty() && verifier != null && !verifier.isEmpty() && (System.currentTimeMillis() - ts) < 10 * 60 * 1000L;
    }

    /**
     * Incrementing the generation first stops any running poll loop at its next check, before the
     * pending keys disappear.
     */
    public static void cancelPendingLogin(Context ctx) {
        pollGeneration.incrementAndGet();
        authPrefs(ctx).edit()
                .remove("pending_state")
                .remove("pending_verifier")
                .remove("pending_url")
                .remove("pending_ts")
                .apply();
    }

    /**
     * Returns "" when no token is stored. A value that SecureVault does not report as encrypted is
     * rewritten encrypted and returned as-is on this call; later calls decrypt it.
     */
    public static String getToken(Context ctx) {
        String t = authPrefs(ctx).getString("token", "");
        if (t == null || t.isEmpty()) return "";
        if (!SecureVault.isEncrypted(t)) {
            authPrefs(ctx).edit().putString("token", SecureVault.encryptString(t)).apply();
            return t;
        }
        return SecureVault.decryptString(t);
    }

    public static String getSubject(Context ctx) {
        return authPrefs(ctx).getString("sub", "");
    }

    /**
     * The "Syvero User" fallback means getInitials never sees an empty name from this path.
     */
    public static String getDisplayName(Context ctx) {
        String n = authPrefs(ctx).getString("name", "");
        return (n == null || n.isEmpty()) ? "Syvero User" : n;
    }

    public static String getEmail(Context ctx) {
        return authPrefs(ctx).getString("email", "");
    }

    public static String getIssuer(Context ctx) {
        return authPrefs(ctx).getString("issuer", ISSUER_URL);
    }

    public static int getCloudOrgCount(Context ctx) {
        return authPrefs(ctx).getInt("cloud_org_count", 0);
    }

    /**
     * Two or more words give the first letters of the first two words, e.g. "jane doe" gives "JD".
     * A single word gives its first two characters, e.g. "Reza" gives "RE", and a one-letter name
     * gives just that letter.
     */
    public static String getInitials(Context ctx) {
        String name = getDisplayName(ctx).trim();
        if (name.isEmpty()) return "V";
        String[] p = name.split("\\s+");
        if (p.length >= 2 && !p[0].isEmpty() && !p[1].isEmpty()) {
            return (p[0].substring(0, 1) + p[1].substring(0, 1)).toUpperCase(Locale.ROOT);
        }
        return name.substring(0, Math.min(2, name.length())).toUpperCase(Locale.ROOT);
    }

    /**
     * Each identity gets its own database file. The file name is the first 16 hex digits of
     * SHA-256 over "issuer|sub", so the same subject under a different issuer maps to a different
     * file. With no subject, a fixed guest file name is returned instead.
     */
    public static String getUserScopedDbName(Context ctx) {
        String sub = getSubject(ctx);
        String issuer = getIssuer(ctx);
        if (sub == null || sub.isEmpty()) return "syvero_acct_guest_locked.db";
        String scopeHash = sha256Hex(issuer + "|" + sub).substring(0, 16);
        return "syvero_acct_u_" + scopeHash + ".db";
    }

    /**
     * The generation is bumped before anything else so any poll loop stops. The token is read
     * before clear() because clearing wipes it; server revocation then runs on a worker thread,
     * and its failures are only logged because local state is already gone.
     */
    public static void signOut(final Context ctx) {
        pollGeneration.incrementAndGet();
        final String tok = getToken(ctx);
        authPrefs(ctx).edit().clear().apply();
        if (tok != null && tok.startsWith("vma1.")) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        URL url = new URL(baseUrl() + "/api/mobile/session/revoke");
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(6000); conn.setReadTimeout(6000);
                        conn.setRequestProperty("Authorization", "Bearer " + tok);
                        conn.setRequestProperty("Accept", "application/json");
                        // Reading the response code is what actually sends the request; the body
                        // is ignored.
                        conn.getResponseCode();
                        conn.disconnect();
                    } catch (Exception e) { Log.w("SyveroIdAuth", "Server revoke skipped: " + e.getMessage()); }
                }
            }, "SyveroId-Revoke").start();
        }
    }

    /**
     * 32 random bytes encode to 43 URL-safe unpadded characters (32×8/6 = 42.67, rounded up). This
     * one helper serves both the state and the verifier.
     */
    private static String randomBase64Url32() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Builds the PKCE S256 challenge: SHA-256 of the verifier's ASCII bytes, base64url without
     * padding, which always gives 43 characters. Only this value leaves the device at authorize
     * time.
     */
    private static String s256Challenge(String verifier) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(verifier.getBytes("US-ASCII"));
            return Base64.encodeToString(h, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Produces 64 lowercase hex characters. On failure it returns a fixed 17-character string,
     * which still survives the substring(0, 16) in getUserScopedDbName.
     */
    private static String sha256Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "default0000000000";
        }
    }

    /**
     * Each call starts a new login. The state and verifier are stored so the later poll or
     * exchange can prove they came from this device, and the full URL is stored so startSecureSso
     * can reopen the same attempt. Every call overwrites the previous pending values, which makes
     * callbacks from older attempts fail the state check.
     */
    public static String prepareMobileAuthorizeUrl(Context ctx) {
        String state = randomBase64Url32();
        String verifier = randomBase64Url32();
        String challenge = s256Challenge(verifier);
        String lang = I18n.activeLang(ctx);
        Uri u = Uri.parse(baseUrl() + "/auth/syvero-id/mobile").buildUpon()
                .appendQueryParameter("state", state)
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("lang", lang)
                .build();
        String urlStr = u.toString();
        authPrefs(ctx).edit()
                .putString("pending_state", state)
                .putString("pending_verifier", verifier)
                .putString("pending_url", urlStr)
                .putLong("pending_ts", System.currentTimeMillis())
                .apply();
        return urlStr;
    }

    /**
     * Launch browser and begin background poll as fallback if redirect is not captured.
     */
    public static void startSecureSso(final Activity ctx, final AuthCallback cb, boolean sameTabIfPending) {
        try {
            String url = null;
            // Reusing the stored URL keeps the same state and verifier, so a browser session
            // already in progress can still finish. After 10 minutes hasPendingLogin is false and
            // a fresh URL is built.
            if (sameTabIfPending && hasPendingLogin(ctx)) {
                url = authPrefs(ctx).getString("pending_url", null);
            }
            if (url == null || url.isEmpty()) url = prepareMobileAuthorizeUrl(ctx);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Empty session binders mark the intent as a Custom Tabs request
            Bundle extras = new Bundle();
            extras.putBinder("android.support.customtabs.extra.SESSION", null);
            extras.putBinder("androidx.browser.customtabs.extra.SESSION", null);
            intent.putExtras(extras);
            // These extras only style the tab; a browser that ignores them still opens the plain
            // VIEW intent.
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", UiKit.bgHeader(ctx));
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
            intent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", false);
            ctx.startActivity(intent);

            // Reached only if startActivity did not throw, so the poll fallback never starts
            // without a browser.
            startBackgroundPollLoop(ctx, cb);
        } catch (Exception e) {
            // Any failure to launch (including a missing browser) ends here; the pending keys from
            // prepareMobileAuthorizeUrl stay in place.
            Toast.makeText(ctx, I18n.tr(ctx, "مرورگر امن سیستم یافت نشد.", "No system browser available.", "لم يتم العثور على متصفح النظام.", "Системный браузер не найден."), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Polls /api/mobile/session/poll every 2s while a pending login exists (backup if deep link blocked).
     */
    public static void startBackgroundPollLoop(final Activity ctx, final AuthCallback cb) {
        // Nothing to poll without a live pending login, or once a session exists.
        if (!hasPendingLogin(ctx) || isSignedIn(ctx)) return;
        // Taking a new generation stops any earlier loop, so repeated calls (e.g. every onResume)
        // replace the loop instead of adding threads.
        final int gen = pollGeneration.incrementAndGet();
        new Thread(new Runnable() {
            @Override public void run() {
                // Checked again on every pass: the loop stops when it is superseded, when the
                // Activity finishes, when the pending login expires or is cleared, or when another
                // path signs in.
                while (pollGeneration.get() == gen && !ctx.isFinishing() && hasPendingLogin(ctx) && !isSignedIn(ctx)) {
                    // A true result means the attempt is over (signed in, expired, or no pending
                    // data), so the loop ends without sleeping.
                    if (pollPendingOnceBlocking(ctx, cb)) {
                        break;
                    }
                    // 2000 ms between requests; an interrupt ends the loop rather than being
                    // ignored.
                    try { Thread.sleep(2000L); } catch (InterruptedException ie) { break; }
                }
            }
        }, "SyveroId-PKCE-Poll").start();
    }

    /**
     * Meant for an Activity's resume after returning from the browser; the guard repeats the
     * loop's own entry checks.
     */
    public static void checkPendingOnResume(Activity ctx, AuthCallback cb) {
        if (hasPendingLogin(ctx) && !isSignedIn(ctx)) {
            startBackgroundPollLoop(ctx, cb);
        }
    }

    /**
     * Returns true to stop the loop and false to try again. While a deep-link exchange is running
     * it reports the current sign-in state, which is false until that exchange succeeds, so
     * polling idles without sending requests.
     */
    private static boolean pollPendingOnceBlocking(final Activity ctx, final AuthCallback cb) {
        if (exchangeInFlight || isSignedIn(ctx)) return isSignedIn(ctx);
        SharedPreferences p = authPrefs(ctx);
        String state = p.getString("pending_state", "");
        String verifier = p.getString("pending_verifier", "");
        // Pending data already cleared by another path, so there is nothing left to poll for.
        if (state == null || state.isEmpty() || verifier == null || verifier.isEmpty()) return true;

        try {
            JSONObject body = new JSONObject();
            body.put("state", state);
            body.put("code_verifier", verifier);
            String resp = httpPostJson(baseUrl() + "/api/mobile/session/poll", body.toString());
            JSONObject j = new JSONObject(resp);
            // A reply with ok false, including an error body from httpPostJson, is treated as
            // temporary and retried.
            if (!j.optBoolean("ok", false)) return false;
            String status = j.optString("status", "pending");
            if ("pending".equals(status)) return false;
            // "expired" ends the attempt and clears the stored state and verifier. Any other
            // unknown status falls through to false and keeps polling.
            if ("expired".equals(status)) {
                cancelPendingLogin(ctx);
                return true;
            }
            if ("authenticated".equals(status)) {
                // Runs on the poll thread, so the database sync inside also happens off the main
                // thread.
                // A failure after the session was stored (the database sync) still ends signed
                // in, so it is reported as a success, as the exchange path does.
                String stored;
                try { stored = persistAuthenticatedResponse(ctx, j); }
                catch (Exception e) { if (!isSignedIn(ctx)) throw e; stored = getDisplayName(ctx); }
                final String name = stored;
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        // The Activity may have finished during the network call, so the callback
                        // is dropped in that case.
                        if (cb != null && !ctx.isFinishing()) cb.onAuthSuccess(name);
                    }
                });
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /* ---------- Deep-link callback ---------- */

    public static boolean isAuthCallbackIntent(Intent intent) {
        // Accepts two forms: a custom-scheme link whose host is "auth" with any path, or the HTTPS
        // app-return path on the accounting host. Scheme and host are compared in lowercase, but
        // the path comparison is case-sensitive.
        if (intent == null || intent.getData() == null) return false;
        Uri u = intent.getData();
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.US);
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.US);
        String path = u.getPath() == null ? "" : u.getPath();
        if ("vazinaccounting".equals(scheme) && "auth".equals(host)) return true;
        return "https".equals(scheme) && "accounting.ledgerhub.example".equals(host) && path.startsWith("/auth/syvero-id/app-return");
    }

    /**
     * If a session already exists (e.g. the poll loop won the race), the callback fires at once
     * with the stored name and the code is never exchanged.
     */
    public static void handleCallbackUri(final Activity ctx, Uri u, final AuthCallback cb) {
        if (u == null) return;
        if (isSignedIn(ctx)) {
            if (cb != null) cb.onAuthSuccess(getDisplayName(ctx));
            return;
        }
        final String code = u.getQueryParameter("code");
        final String state = u.getQueryParameter("state");
        SharedPreferences p = authPrefs(ctx);
        String pendingState = p.getString("pending_state", "");
        final String verifier = p.getString("pending_verifier", "");
        // The state must equal the stored pending_state, which rejects callbacks from older or
        // foreign attempts. Both the code and the verifier must also be present.
        if (code == null || state == null || pendingState == null || pendingState.isEmpty() || !pendingState.equals(state) || verifier == null || verifier.isEmpty()) {
            if (isSignedIn(ctx)) {
                if (cb != null) cb.onAuthSuccess(getDisplayName(ctx));
                return;
            }
            if (cb != null) {
                cb.onAuthError(I18n.tr(ctx,
                        "نشست ورود منقضی شده بود. لطفاً دوباره روی دکمه ورود بزنید.",
                        "Sign-in session expired. Please tap Sign In again.",
                        "انتهت صلاحية جلسة الدخول. حاول مجدداً.",
                        "Сессия входа истекла. Нажмите кнопку входа снова."));
            }
            return;
        }
        // Stopping the poll loop and raising the flag before the thread starts means a poll pass
        // that is already running skips its request instead of competing with this exchange.
        pollGeneration.incrementAndGet();
        exchangeInFlight = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("code", code);
                    body.put("code_verifier", verifier);
                    String resp = httpPostJson(baseUrl() + "/api/mobile/session/exchange", body.toString());
                    JSONObject j = new JSONObject(resp);
                    // A failed exchange can still end in success if the poll path persisted the
                    // session in the meantime. Otherwise control moves to the catch block as an
                    // error.
                    if (!j.optBoolean("ok", false)) {
                        if (isSignedIn(ctx)) {
                            // The flag is cleared on every exit path before the callback is
                            // posted, so polling can resume if the user tries again.
                            exchangeInFlight = false;
                            mainHandler.post(new Runnable() {
                                @Override public void run() {
                                    if (cb != null) cb.onAuthSuccess(getDisplayName(ctx));
                                }
                            });
                            return;
                        }
                        throw new RuntimeException("exchange_failed");
                    }
                    final String name = persistAuthenticatedResponse(ctx, j);
                    exchangeInFlight = false;
                    mainHandler.post(new Runnable() {
                        @Override public void run() { if (cb != null) cb.onAuthSuccess(name); }
                    });
                } catch (final Exception e) {
                    exchangeInFlight = false;
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            // Checked again at post time so a session saved by another path still
                            // reports success.
                            if (isSignedIn(ctx)) {
                                if (cb != null) cb.onAuthSuccess(getDisplayName(ctx));
                            } else if (cb != null) {
                                cb.onAuthError(I18n.tr(ctx,
                                        "خطا در تأیید ورود وزین\u200cآیدی. اتصال اینترنت را بررسی کنید.",
                                        "Could not complete Syvero ID sign-in. Check your connection.",
                                        "تعذر إكمال تسجيل الدخول عبر Syvero ID.",
                                        "Не удалось завершить вход через Syvero ID."));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the body as UTF-8 JSON with 8 s connect and read timeouts. For status 400 and above it
     * reads the error stream, so callers still get the server's JSON and can check its "ok" field.
     * Lines are joined without separators, which is harmless for JSON.
     */
    private static String httpPostJson(String urlStr, String jsonBody) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Accept", "application/json");
        // The connection is released in finally, so a timeout or I/O error leaves nothing open.
        try {
            OutputStream os = conn.getOutputStream();
            os.write(jsonBody.getBytes("UTF-8"));
            os.flush(); os.close();
            InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Must run off the main thread because it opens LocalAccountingDb. token, expires_at, identity
     * and identity.sub are required; if any is missing, an exception is thrown before any
     * preference is written, so the pending login stays usable.
     */
    private static String persistAuthenticatedResponse(Context ctx, JSONObject j) throws Exception {
        String token = j.getString("token");
        long exp = j.getLong("expires_at");
        JSONObject idn = j.getJSONObject("identity");
        String sub = idn.getString("sub");
        String name = idn.optString("name", "Syvero User");
        // A JSON null email is stored as "" rather than the string "null" that optString would
        // return.
        String email = idn.isNull("email") ? "" : idn.optString("email", "");
        String issuer = idn.optString("issuer", ISSUER_URL);
        JSONArray orgs = j.optJSONArray("organizations");
        JSONObject personalSpace = j.optJSONObject("personal_space");

        // A new generation stops every poll loop, because this login is complete.
        pollGeneration.incrementAndGet();
        String encToken = SecureVault.encryptString(token);
        // Pending keys are removed in the same edit that stores the session, so hasPendingLogin
        // and isSignedIn never both report true after this apply.
        authPrefs(ctx).edit()
                .remove("pending_state").remove("pending_verifier").remove("pending_url").remove("pending_ts")
                .putString("token", encToken)
                .putLong("expires_at", exp)
                .putString("sub", sub)
                .putString("name", name)
                .putString("email", email)
                .putString("issuer", issuer)
                .putInt("cloud_org_count", orgs != null ? orgs.length() : 0)
                .putString("orgs_json", orgs != null ? orgs.toString() : "[]")
                .apply();

        LocalAccountingDb db = new LocalAccountingDb(ctx);
        // The returned count decides the workspace mode below; orgs may be null when the response
        // has no organizations array. The helper is closed even when the sync throws.
        int cloudBooks;
        try { cloudBooks = db.syncCloudSnapshot(orgs); } finally { db.close(); }

        if (personalSpace != null && personalSpace.optBoolean("exists", false)) {
            String base = personalSpace.optString("base_currency", "");
            if (!base.isEmpty()) I18n.setPersonalBaseCurrency(ctx, base);
        }
        // Any synced cloud book switches the UI to corporate mode; zero books (including a null
        // list) selects personal mode.
        if (cloudBooks > 0) UiKit.setWorkspaceMode(ctx, "CORPORATE");
        else UiKit.setWorkspaceMode(ctx, "PERSONAL");

        return name;
    }

    /**
     * Updates the profile fields only; the token, subject and expiry are left as they are. Results
     * arrive on the main thread as onAuthSuccess, or as onAuthError with the fixed codes
     * "SESSION_EXPIRED" or "OFFLINE", which showAccountProfileSheet compares against.
     */
    public static void refreshFromCloud(final Activity ctx, final LocalAccountingDb db, final AuthCallback cb) {
        final String tok = getToken(ctx);
        if (tok == null || tok.isEmpty()) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    URL url = new URL(baseUrl() + "/api/mobile/session/me");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(7000); conn.setReadTimeout(7000);
                    conn.setRequestProperty("Authorization", "Bearer " + tok);
                    conn.setRequestProperty("Accept", "application/json");
                    int code = conn.getResponseCode();
                    // Only 401 counts as a dead session: signOut clears local data and attempts
                    // server revocation before the error is reported.
                    if (code == 401) {
                        conn.disconnect();
                        signOut(ctx);
                        mainHandler.post(new Runnable() { @Override public void run() { if (cb != null) cb.onAuthError("SESSION_EXPIRED"); } });
                        return;
                    }
                    // Any other status outside 200–299 goes to the catch block and is reported as
                    // "OFFLINE", with stored data untouched.
                    if (code < 200 || code >= 300) { conn.disconnect(); throw new RuntimeException("http_" + code); }
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder(); String l;
                    while ((l = br.readLine()) != null) sb.append(l);
                    br.close(); conn.disconnect();
                    JSONObject j = new JSONObject(sb.toString());
                    // A reply with ok false skips the updates but still reports success with the
                    // cached name.
                    if (j.optBoolean("ok", false)) {
                        JSONObject idn = j.optJSONObject("identity");
                        JSONArray orgs = j.optJSONArray("organizations");
                        if (idn != null) {
                            authPrefs(ctx).edit()
                                    .putString("name", idn.optString("name", getDisplayName(ctx)))
                                    .putString("email", idn.isNull("email") ? "" : idn.optString("email", ""))
                                    .putInt("cloud_org_count", orgs != null ? orgs.length() : 0)
                                    .putString("orgs_json", orgs != null ? orgs.toString() : "[]")
                                    .apply();
                        }
                        // The database passed in by the caller is used from this worker thread; a
                        // missing organizations array leaves local books unchanged.
                        if (db != null && orgs != null) db.syncCloudSnapshot(orgs);
                    }
                    mainHandler.post(new Runnable() { @Override public void run() { if (cb != null) cb.onAuthSuccess(getDisplayName(ctx)); } });
                } catch (Exception e) {
                    mainHandler.post(new Runnable() { @Override public void run() { if (cb != null) cb.onAuthError("OFFLINE"); } });
                }
            }
        }).start();
    }

    
    /**
     * Builds and shows the account dialog from cached data only, with no network call until the
     * sync button is pressed. The dialog is created with root before its children are added, and
     * because it holds the same root view, the children still appear when it is shown.
     */
    public static void showAccountProfileSheet(final Activity ctx, final LocalAccountingDb db, final AppDialogs.ShellRebuilder rebuilder) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        final Dialog dlg = AppDialogs.createThemedModal(ctx,
                I18n.tr(ctx,
                        "حساب کاربری وزین\u200cآیدی",
                        "Syvero ID Account",
                        "حساب Syvero ID",
                        "Аккаунт Syvero ID"),
                I18n.tr(ctx,
                        "هویت یکپارچه ابری، به\u200cروزرسانی داخلی و تفکیک امن داده\u200cها",
                        "Verified Syvero ID identity, internal updater & isolated user storage",
                        "الهوية الموحدة والتحديث الداخلي وعزل البيانات",
                        "Единый защищённый профиль, центр обновлений и изолированные данные"),
                root);

        // Identity card
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        // A diagonal two-color gradient, drawn from the top-left corner to the bottom-right.
        GradientDrawable cardBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.parseColor("#0F172A"), Color.parseColor("#064E3B")});
        cardBg.setCornerRadius(UiKit.dp(ctx, 20));
        cardBg.setStroke(1, Color.parseColor("#10B981")); // Emerald-500 border
        card.setBackground(cardBg);
        int pad = UiKit.dp(ctx, 16);
        card.setPadding(pad, pad, pad, pad);

        // Avatar
        TextView avatarInit = new TextView(ctx);
        avatarInit.setText(getInitials(ctx));
        avatarInit.setGravity(Gravity.CENTER);
        avatarInit.setTypeface(UiKit.extraBold(ctx));
        avatarInit.setTextSize(16);
        avatarInit.setTextColor(Color.WHITE);
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setShape(GradientDrawable.OVAL);
        avatarBg.setColor(Color.parseColor("#10B981"));
        avatarInit.setBackground(avatarBg);
        LinearLayout.LayoutParams lpAvatar = new LinearLayout.LayoutParams(UiKit.dp(ctx, 48), UiKit.dp(ctx, 48));
        card.addView(avatarInit, lpAvatar);

        LinearLayout ids = new LinearLayout(ctx);
        ids.setOrientation(LinearLayout.VERTICAL);
        ids.setPadding(UiKit.dp(ctx, 12), 0, UiKit.dp(ctx, 12), 0);
        
        TextView nameT = new TextView(ctx);
        nameT.setText(getDisplayName(ctx));
        nameT.setTypeface(UiKit.extraBold(ctx));
        nameT.setTextSize(15);
        nameT.setTextColor(Color.WHITE);
        ids.addView(nameT);

        String emailStr = getEmail(ctx);
        TextView emailT = new TextView(ctx);
        // Accounts without an email show their subject ID instead, so the second line is never
        // blank.
        emailT.setText((emailStr != null && !emailStr.isEmpty()) ? emailStr : "ID: " + getSubject(ctx));
        emailT.setTypeface(UiKit.medium(ctx));
        emailT.setTextSize(11.5f);
        emailT.setTextColor(Color.parseColor("#CBD5E1"));
        ids.addView(emailT);

        TextView verified = new TextView(ctx);
        verified.setText(I18n.tr(ctx,
                "● تأییدشده توسط id.ledgerhub.example  ·  v" + AppUpdateManager.getInstalledVersionName(ctx),
                "● Verified via id.ledgerhub.example  ·  v" + AppUpdateManager.getInstalledVersionName(ctx),
                "● موثق عبر id.ledgerhub.example  ·  v" + AppUpdateManager.getInstalledVersionName(ctx),
                "● Подтверждено id.ledgerhub.example  ·  v" + AppUpdateManager.getInstalledVersionName(ctx)));
        verified.setTypeface(UiKit.semiBold(ctx));
        verified.setTextSize(10.2f);
        verified.setTextColor(Color.parseColor("#34D399"));
        verified.setPadding(0, UiKit.dp(ctx, 4), 0, 0);
        ids.addView(verified);

        // Zero width with weight 1 makes the text column take the space left after the 48 dp
        // avatar.
        card.addView(ids, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(card);

        // Companies (Workspaces) List
        String orgsJson = authPrefs(ctx).getString("orgs_json", "[]");
        try {
            JSONArray orgs = new JSONArray(orgsJson);
            if (orgs.length() > 0) {
                root.addView(UiKit.label(ctx,
                        I18n.tr(ctx,
                                "سازمان\u200cها و دسترسی\u200cهای ابری این حساب",
                                "Cloud Organizations Linked to This Account",
                                "المؤسسات السحابية المرتبطة",
                                "Облачные организации аккаунта")));
                for (int i = 0; i < orgs.length(); i++) {
                    JSONObject o = orgs.getJSONObject(i);
                    String oName = o.optString("name", "Organization");
                    String oRole = o.optString("role", "MEMBER");
                    JSONArray books = o.optJSONArray("books");
                    // An organization without a "books" array is shown as having 1 book.
                    int bookCount = books != null ? books.length() : 1;

                    LinearLayout orgRow = new LinearLayout(ctx);
                    orgRow.setOrientation(LinearLayout.HORIZONTAL);
                    orgRow.setGravity(Gravity.CENTER_VERTICAL);
                    orgRow.setBackground(UiKit.subtleBoxDrawable(ctx, 12));
                    orgRow.setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 10), UiKit.dp(ctx, 12), UiKit.dp(ctx, 10));
                    LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(-1, -2);
                    lpRow.setMargins(0, UiKit.dp(ctx, 3), 0, UiKit.dp(ctx, 3));
                    orgRow.setLayoutParams(lpRow);

                    TextView orgInfo = new TextView(ctx);
                    orgInfo.setText(oName + " (" + bookCount + " " + I18n.tr(ctx, "دفتر", "books", "دفتر", "книг") + ")");
                    orgInfo.setTypeface(UiKit.bold(ctx));
                    orgInfo.setTextSize(12);
                    orgInfo.setTextColor(UiKit.textPrimary(ctx));
                    orgRow.addView(orgInfo, new LinearLayout.LayoutParams(0, -2, 1));
                    orgRow.addView(UiKit.badge(ctx, oRole, UiKit.primaryAccent(ctx)));
                    root.addView(orgRow);
                }
            }
        } catch (Exception e) { /* malformed cache: show no organizations */ }

        Button syncBtn = UiKit.primaryButton(ctx,
                I18n.tr(ctx,
                        "همگام\u200cسازی سازمان\u200cها و دفاتر از سرور ابری",
                        "Sync Cloud Organizations & Books",
                        "مزامنة المؤسسات والدفاتر السحابية",
                        "Синхронизировать компании с облаком"),
                UiKit.primaryAccent(ctx));
        syncBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The refresh result posts to the main thread, so touching the dialog and views here
            // is allowed.
            refreshFromCloud(ctx, db, new AuthCallback() {
                @Override public void onAuthSuccess(String name) {
                    dlg.dismiss();
                    Toast.makeText(ctx, I18n.tr(ctx, "اطلاعات حساب و شرکت\u200cها با سرور همگام شد.", "Account and companies synced from cloud.", "تمت مزامنة الحساب والشركات.", "Аккаунт и компании синхронизированы."), Toast.LENGTH_SHORT).show();
                    if (rebuilder != null) rebuilder.rebuildShell();
                }
                @Override public void onAuthError(String e) {
                    dlg.dismiss();
                    // An expired session has already been signed out by refreshFromCloud, so the
                    // shell is rebuilt to show the signed-out state. "OFFLINE" only shows a toast.
                    if ("SESSION_EXPIRED".equals(e) && rebuilder != null) rebuilder.rebuildShell();
                    else Toast.makeText(ctx, I18n.tr(ctx, "عدم دسترسی به سرور؛ اطلاعات آفلاین حساب شما حفظ شده است.", "Server unreachable; local account data preserved.", "الخادم غير متاح حالياً.", "Сервер недоступен; локальные данные сохранены."), Toast.LENGTH_SHORT).show();
                }
            });
        }});
        root.addView(syncBtn);

        Button updaterBtn = UiKit.outlineButton(ctx,
                I18n.tr(ctx,
                        "ابزار به\u200cروزرسانی داخلی برنامه (v" + AppUpdateManager.getInstalledVersionName(ctx) + ")",
                        "In-App Updater (v" + AppUpdateManager.getInstalledVersionName(ctx) + ")",
                        "التحديث الداخلي للتطبيق (v" + AppUpdateManager.getInstalledVersionName(ctx) + ")",
                        "Центр обновлений (v" + AppUpdateManager.getInstalledVersionName(ctx) + ")"),
                Color.parseColor("#0EA5E9"));
        LinearLayout.LayoutParams lpUpd = new LinearLayout.LayoutParams(-1, -2);
        lpUpd.setMargins(0, UiKit.dp(ctx, 4), 0, UiKit.dp(ctx, 6));
        updaterBtn.setLayoutParams(lpUpd);
        updaterBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The dialog is dismissed before the updater sheet opens, so the two modals never
            // stack.
            dlg.dismiss();
            AppUpdateManager.showUpdaterSheet(ctx, true);
        }});
        root.addView(updaterBtn);

        Button signOutBtn = UiKit.outlineButton(ctx,
                I18n.tr(ctx,
                        "خروج از حساب کاربری وزین\u200cآیدی",
                        "Sign Out of Syvero ID",
                        "تسجيل الخروج من Syvero ID",
                        "Выйти из аккаунта Syvero ID"),
                Color.parseColor("#EF4444"));
        signOutBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            dlg.dismiss();
            // signOut clears preferences synchronously before rebuildShell, so the rebuilt shell
            // already sees the user as signed out, while revocation continues in the background.
            signOut(ctx);
            if (rebuilder != null) rebuilder.rebuildShell();
        }});
        root.addView(signOutBtn);

        dlg.show();
    }


}
