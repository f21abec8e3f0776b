/*
 * Checks AppUpdateManager's silent update check against a StubServer feed on a free loopback port;
 * the installed version reads as 6.0.0 in these tests. Each test starts the stub, points the
 * syvero.auth.base system property at it and builds a bare Activity. Teardown stops the stub and
 * clears the property. Tests run a silent check and wait for its callback, then read the pending
 * flag, the banner or the settings card. Some tests swap the property to an address where nothing
 * listens.
 */
package online.syvero.accounting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.StubServer;

/** The update check against the feed of stubs/ on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
    StubServer stub;
    Activity a;
    /**
     * Set by the callback passed to checkSilentlyIfDue; it stays false when the check does not
     * call back.
     */
    boolean ran;

    @Before public void startStub() throws Exception {
        stub = new StubServer(0);
        System.setProperty("syvero.auth.base", stub.baseUrl());
        a = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After public void stopStub() {
        stub.stop();
        System.clearProperty("syvero.auth.base");
    }

    @Test public void newerVersionInTheFeedIsPendingAndShowsTheBanner() throws Exception {
        // Newer than 6.0.0 only when compared part by part, not as text.
        stub.latest = "{\"version\": \"10.0.0\", \"url\": \"https://accounting.ledgerhub.example/download/a.apk\"}";
        // Before any check nothing is pending, so no banner is built.
        assertNull(AppUpdateManager.buildUpdateAvailableBanner(a, null));
        checkSilently();
        assertTrue(AppUpdateManager.hasPendingUpdate(a));
        View banner = AppUpdateManager.buildUpdateAvailableBanner(a, null);
        assertNotNull(banner);
        banner.performClick();
        // Tapping the banner opens a dialog, and its button is searched for from that dialog's
        // decor view.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ServersTest.find(sheet, TextView.class, "Download & Install v10.0.0").performClick();
        // The download button starts an ACTION_VIEW activity on the url given in the feed.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://accounting.ledgerhub.example/download/a.apk", view.getDataString());
    }

    @Test public void theSameVersionIsNotPending() throws Exception {
        stub.latest = "{\"version\": \"6.0.0\", \"url\": \"https://accounting.ledgerhub.example/download/a.apk\"}";
        checkSilently();
        assertFalse(AppUpdateManager.hasPendingUpdate(a));
        assertNull(AppUpdateManager.buildUpdateAvailableBanner(a, null));
    }

    @Test public void anOfflineFeedChangesNothing() throws Exception {
        // Runs first with the stub's default feed, so v6.1.0 is already pending before the feed
        // goes offline.
        checkSilently();
        System.setProperty("syvero.auth.base", offline());
        View card = AppUpdateManager.buildSettingsUpdaterCard(a);
        // The status line is the card's third child.
        TextView status = (TextView) ((android.view.ViewGroup) card).getChildAt(2);
        String before = status.getText().toString();
        assertTrue(before, before.startsWith("Installed: v6.0.0 · v6.1.0 available"));
        ServersTest.find(card, TextView.class, "Check for Updates Now").performClick();
        // The failed manual check must leave the status text as it was.
        AppStart.await(() -> status.getText().toString().equals(before));
        assertTrue(AppUpdateManager.hasPendingUpdate(a));
    }

    @Test public void aFailedSilentCheckWaitsOutTheInterval() throws Exception {
        String online = stub.baseUrl();
        System.setProperty("syvero.auth.base", offline());
        checkSilently();
        System.setProperty("syvero.auth.base", online);
        ran = false;
        AppUpdateManager.checkSilentlyIfDue(a, () -> ran = true);
        // Gives the background check time to finish, then runs what it posted to the main looper,
        // so a callback would be seen by now.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // The earlier failed check still counts, so this call within the interval does not run the
        // callback or read the now reachable feed.
        assertFalse(ran);
        assertFalse(AppUpdateManager.hasPendingUpdate(a));
    }

    /** An address on this machine where nothing listens. */
    private static String offline() throws Exception {
        // Binds an ephemeral loopback port and closes the socket on leaving the try, so the
        // returned address refuses connections.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return "http://127.0.0.1:" + s.getLocalPort(); }
    }

    private void checkSilently() throws Exception {
        ran = false;
        AppUpdateManager.checkSilentlyIfDue(a, () -> ran = true);
        // Blocks until the check calls back, so the assertions after it see its result.
        AppStart.await(() -> ran);
    }
}
