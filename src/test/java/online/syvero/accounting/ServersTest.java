/*
 * These tests drive the app's real sign-in, sync, postings and rate-fetch code over HTTP against a
 * StubServer running inside the test process. Before each test the server's address is placed in
 * three system properties; after each test the code waits for AppStart's workers, stops the server
 * and clears the properties, so no request or setting carries into the next test. Most tests start
 * from signedIn, which fetches the authorize page the way a browser would and waits for the app's
 * poll to complete the login. Asynchronous outcomes land in AtomicReferences that AppStart.await
 * waits on.
 */
package online.syvero.accounting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** Sign-in, sync, postings and rates, from the app's own code against stubs/ on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * At 26 characters this key passes the 16-character minimum checked in postingsGoOnceEach. The
     * server files postings under the bearer value, and postingCount is queried with this key.
     */
    static final String API_KEY = "stub-ledger-key-0123456789";
    StubServer stub;

    @Before public void startStub() throws Exception {
        // Port 0 lets the system choose a free port. baseUrl reads back the port that was actually
        // bound.
        stub = new StubServer(0);
        System.setProperty("syvero.auth.base", stub.baseUrl());
        System.setProperty("syvero.sync.base", stub.baseUrl());
        System.setProperty("syvero.rates.url", stub.baseUrl() + "/v3/portal/rates");
    }

    @After public void stopStub() throws Exception {
        // Waiting first lets background requests started by the test finish while the server still
        // answers.
        AppStart.awaitWorkersDone();
        stub.stop();
        for (String p : new String[]{"syvero.auth.base", "syvero.sync.base", "syvero.rates.url"}) System.clearProperty(p);
    }

    @Test public void signInThroughPollAfterThePageIsOpened() throws Exception {
        Activity a = signedIn();
        String dbName = SyveroIdAuthManager.getUserScopedDbName(a);
        // After sign-in the app opens a database named for the signed-in user, and that file
        // exists on disk.
        assertTrue(dbName.startsWith("syvero_acct_u_"));
        assertTrue(a.getDatabasePath(dbName).exists());
        List<String> names = new ArrayList<>();
        for (LocalAccountingDb.OrgProfile o : new LocalAccountingDb(a).getOrganizations()) names.add(o.name);
        // The organizations returned by the sign-in response are stored as local organization
        // profiles.
        assertTrue(names.toString(), names.contains("Stub Trading Co") && names.contains("Stub Export LLC"));
    }

    @Test public void signInThroughTheReturnLink() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String page = browse(SyveroIdAuthManager.prepareMobileAuthorizeUrl(a));
        // Cuts the return link out of the page's HTML, from the custom scheme up to the quote that
        // closes the anchor's href.
        Uri link = Uri.parse(page.substring(page.indexOf("vazinaccounting://"), page.indexOf("\">Return")));
        // The verifier is read now so the test can replay the exchange itself at the end.
        String verifier = a.getSharedPreferences("syvero_id_auth_secure", 0).getString("pending_verifier", "");
        assertTrue(SyveroIdAuthManager.isAuthCallbackIntent(new Intent(Intent.ACTION_VIEW, link)));
        AtomicReference<String> name = new AtomicReference<>();
        SyveroIdAuthManager.handleCallbackUri(a, link, callback(name));
        AppStart.await(() -> name.get() != null);
        assertEquals("Sara Stub", name.get());
        assertTrue(SyveroIdAuthManager.isSignedIn(a));
        // The code went once: a second exchange of it is refused.
        assertEquals(400, post("/api/mobile/session/exchange", "{\"code\":\"" + link.getQueryParameter("code") + "\",\"code_verifier\":\"" + verifier + "\"}"));
    }

    @Test public void continueSignInReopensThePendingLogin() {
        // Creates a pending login before MainActivity starts. The button must reopen that same
        // URL, not start a new login.
        String pending = SyveroIdAuthManager.prepareMobileAuthorizeUrl(RuntimeEnvironment.getApplication());
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(m.getWindow().getDecorView(), TextView.class, "Continue Sign-In in Browser (Syvero ID)").performClick();
        assertEquals(pending, shadowOf(m).getNextStartedActivity().getDataString());
        m.finish(); // ends the login screen's poll loop
    }

    @Test public void expiredTokenSendsTheAppBackToTheLoginScreen() throws Exception {
        signedIn();
        // Setting every session's expiry to 0 makes /me answer 401. MainActivity's check runs in
        // the background, so the test waits for the login screen to appear.
        stub.expireSessions();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.await(() -> find(m.getWindow().getDecorView(), TextView.class, "Sign in with Syvero ID") != null);
        assertFalse(SyveroIdAuthManager.isSignedIn(m));
    }

    @Test public void signOutRevokes() throws Exception {
        Activity a = signedIn();
        // The token is captured before sign-out, because after sign-out the app no longer reports
        // itself signed in.
        String token = SyveroIdAuthManager.getToken(a);
        assertEquals(200, meStatus(token));
        SyveroIdAuthManager.signOut(a);
        assertFalse(SyveroIdAuthManager.isSignedIn(a));
        // Revocation reaches the server in the background, so the test waits for /me to turn 401
        // instead of asserting at once.
        AppStart.await(() -> meStatus(token) == 401);
    }

    @Test public void pushThenPullRoundTripsTheWorkspace() throws Exception {
        Activity a = signedIn();
        LocalAccountingDb db = new LocalAccountingDb(a);
        db.addPersonalWallet("Round Trip Wallet", "TOMAN", 5000);
        fullSync(a, db);
        // The first push to an empty server creates revision 1.
        assertEquals(1, stub.revision("stub-user-1"));
        // The wallet is deleted only locally. Pulling restores it from the pushed workspace.
        db.deletePersonalWallet("Round Trip Wallet");
        CloudSyncEngine.showCrossDeviceSyncModal(a, db, null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "⬇ Pull Latest Data from Web / Windows").performClick();
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // throwing.
        AppStart.await(() -> "Workspace synced from Syvero Cloud ✓".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(db.getWalletNames().contains("Round Trip Wallet"));
    }

    @Test public void stalePushGets409AndTheAppPullsInstead() throws Exception {
        Activity a = signedIn();
        LocalAccountingDb db = new LocalAccountingDb(a);
        fullSync(a, db);
        db.addPersonalWallet("Second Device Wallet", "TOMAN", 700);
        for (int i = 0; i < 501; i++) db.postDoubleEntry(PersianUtils.todayIso(), "JOURNAL", "Entry " + i, "6101", "Expense", "1201", "Bank", 100);
        // Counted after the second push so the result of the later pull can be compared with what
        // revision 2 holds.
        long entries = android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "journal_entries");
        fullSync(a, db);
        assertEquals(2, stub.revision("stub-user-1"));
        // This device now believes revision 1 and lost the wallet: its push is stale.
        CloudSyncEngine.setLocalRevision(a, 1);
        db.deletePersonalWallet("Second Device Wallet");
        // The device names revision 1 while the server keeps 2, so the push gets 409. The app then
        // pulls: the server stays at 2, the local revision becomes 2, the wallet returns and the
        // journal matches revision 2.
        fullSync(a, db);
        assertEquals(2, stub.revision("stub-user-1"));
        assertEquals(2, CloudSyncEngine.getLocalRevision(a));
        assertTrue(db.getWalletNames().contains("Second Device Wallet"));
        assertEquals(entries, android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "journal_entries"));
    }

    @Test public void postingsGoOnceEach() throws Exception {
        Activity a = signedIn();
        LocalAccountingDb db = new LocalAccountingDb(a);
        CloudSyncEngine.showCrossDeviceSyncModal(a, db, null);
        Dialog d = ShadowDialog.getLatestDialog();
        // With null text, find returns the first EditText in the dialog, which is the key field.
        EditText key = find(d.getWindow().getDecorView(), EditText.class, null);
        key.setText("too-short");
        find(d.getWindow().getDecorView(), TextView.class, "Save API Key").performClick();
        assertEquals("The API key needs at least 16 characters.", ShadowToast.getTextOfLatestToast());
        // A refused key is not stored; the saved key stays empty.
        assertEquals("", UiKit.getApiKey(a));
        key.setText(API_KEY);
        find(d.getWindow().getDecorView(), TextView.class, "Save API Key").performClick();
        assertEquals(API_KEY, UiKit.getApiKey(a));
        d.dismiss();
        db.postDoubleEntry(PersianUtils.todayIso(), "EXPENSE", "Server rent", "6101", "Expense", "1201", "Bank", 1200000);
        db.postDoubleEntry(PersianUtils.todayIso(), "RECEIPT", "Client payment", "1201", "Bank", "1301", "Receivable", 500000);
        fullSync(a, db);
        // Both entries reach the server once each, filed under the saved key.
        assertEquals(2, stub.postingCount(API_KEY));
        // Sent again (as after a lost reply), they keep their idempotency keys and are kept once.
        db.getWritableDatabase().execSQL("UPDATE journal_entries SET cloud_synced = 0");
        // The server answers the repeats with "replayed" and stores nothing new, so the count
        // stays 2.
        fullSync(a, db);
        assertEquals(2, stub.postingCount(API_KEY));
    }

    @Test public void liveRatesLandInI18nRates() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Boolean> ok = new AtomicReference<>();
        // Uses the rates URL set in startStub. The callback's success flag fills ok, which the
        // wait below watches.
        SyveroBankBridge.syncLiveRatesNow(a, (success, count, details) -> ok.set(success));
        AppStart.await(() -> ok.get() != null);
        assertTrue(ok.get());
        assertEquals(612340, I18n.getRateToToman(a, "USD"), 0.5);
        assertEquals(41500000, I18n.getRateToToman(a, "GOLD18"), 4);
    }

    /** Starts a sign-in, opens its page as the browser would, and waits for the poll to sign in. */
    private Activity signedIn() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<String> name = new AtomicReference<>();
        SyveroIdAuthManager.startSecureSso(a, callback(name), false);
        // Gives the poll time to run while the server still answers "pending". This is why the
        // next line can assert that sign-in has not happened yet.
        Thread.sleep(300);
        assertFalse("signed in before the page was opened", SyveroIdAuthManager.isSignedIn(a));
        // The started activity's data is the authorize URL. Fetching it creates the server's login
        // for that state, which the poll then finds.
        browse(shadowOf(a).getNextStartedActivity().getDataString());
        AppStart.await(() -> name.get() != null);
        assertEquals("Sara Stub", name.get());
        assertTrue(SyveroIdAuthManager.isSignedIn(a));
        return a;
    }

    /**
     * Failure also fills the reference, with "error: " and the message, so the wait ends in both
     * cases and the following assertEquals shows the error text.
     */
    private static SyveroIdAuthManager.AuthCallback callback(AtomicReference<String> name) {
        return new SyveroIdAuthManager.AuthCallback() {
            @Override public void onAuthSuccess(String n) { name.set(n); }
            @Override public void onAuthError(String e) { name.set("error: " + e); }
        };
    }

    /**
     * Waits for the sync callback and fails the test unless it reports success.
     */
    private static void fullSync(Activity a, LocalAccountingDb db) throws Exception {
        AtomicReference<Boolean> ok = new AtomicReference<>();
        CloudSyncEngine.runFullSync(a, db, (success, banner, details) -> ok.set(success));
        AppStart.await(() -> ok.get() != null);
        assertTrue(ok.get());
    }

    /**
     * Searches depth-first and returns the first match in pre-order, or null when nothing matches.
     * A null text matches any view of the type. A non-null text needs a TextView-based type,
     * because of the cast.
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    private static String browse(String url) throws Exception {
        // A plain GET that reads the whole body as UTF-8. Nothing follows the custom-scheme link
        // in the page.
        try (InputStream in = new URL(url).openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private int meStatus(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(stub.baseUrl() + "/api/mobile/session/me").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        // getResponseCode returns error statuses such as 401 without throwing.
        return c.getResponseCode();
    }

    /**
     * Sends no Authorization header and returns the status code, so refusals such as 400 can be
     * asserted.
     */
    private int post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(stub.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(json.getBytes(StandardCharsets.UTF_8)); }
        return c.getResponseCode();
    }
}
