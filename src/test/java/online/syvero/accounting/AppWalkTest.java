/*
 * Runs MainActivity end to end against a StubServer that AppStart points the app at, signing in
 * through it first. One test taps every tab and sub-tab of the Personal and Corporate sections and
 * expects a fixed text on each screen. Another checks that shared text and a deep link open
 * nothing while the PIN lock shows. The third checks that activity search reaches a row that sits
 * behind sixty newer ones.
 */
package online.syvero.accounting;

import static org.junit.Assert.*;

import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubs.StubServer;

/** From the start: signs in through the stub, then walks every tab and sub-tab as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class AppWalkTest {
    private final StubServer stub = AppStart.pointAt(new StubServer(0));

    /**
     * Declared because the field initializer's StubServer constructor can throw a checked
     * exception.
     */
    public AppWalkTest() throws Exception {}

    @After public void stopStub() throws Exception {
        // Waits for background workers before stopping the stub, so no running work is left
        // calling it.
        AppStart.awaitWorkersDone();
        stub.stop();
    }

    @Test public void signsInAndEveryTabOpens() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.signIn(a);
        View root = a.getWindow().getDecorView();

        AppStart.click(root, "Personal (");
        // Each row is a tab label followed by its sub-tab chips; every Personal screen is expected
        // to show the Wallets text.
        String[][] personal = {{"Overview", "📊 Health & Overview", "📈 Gold & FX Portfolio", "🎯 Vaults & Loans", "👥 Split Bills & Budgets"},
                {"Wallets"}, {"Activity"}, {"Settings"}};
        String[][] corporate = {{"Pulse"}, {"Sales/Inv", "Invoices", "Inventory", "Parties"},
                {"Treasury", "Cheques & Notes", "Bank Transfers"}, {"Ledger", "Companies", "Ledger & COA", "Reports & PDF", "Payroll & System"}};
        walk(root, personal, "Wallets");
        AppStart.click(root, "Corporate (");
        // Every Corporate screen is expected to show the text Stub Trading Co.
        walk(root, corporate, "Stub Trading Co");
    }

    @Test public void sharedTextAndLinksWaitBehindThePinLock() throws Exception {
        AppStart.signIn(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Setting the PIN after sign-in makes the next activity start behind the lock.
        UiKit.setPin(RuntimeEnvironment.getApplication(), "1234");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                AppStart.intentFor("بانک ملت - خرید: 125,000,000 ریال")).setup();
        // A deep link arrives on the already locked activity; neither it nor the shared text may
        // open a dialog.
        c.newIntent(AppStart.intentFor("vazinaccounting://import-tx?kind=income&amount=250&currency=USD"));
        assertNotNull(AppStart.find(c.get().getWindow().getDecorView(), "Unlock Workspace"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void activitySearchFindsRowsOlderThanTheNewestSixty() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.signIn(a);
        LocalAccountingDb db = new LocalAccountingDb(a);
        db.addPersonalWallet("Cash Box", "USD", 0);
        db.addPersonalTxWithTag(PersianUtils.todayIso(), "EXPENSE", "Cash Box", "Dentist", 90, "", "");
        // Sixty later rows push the Dentist row out of the newest sixty, so finding it proves the
        // search looks past them.
        for (int i = 0; i < 60; i++) db.addPersonalTxWithTag(PersianUtils.todayIso(), "EXPENSE", "Cash Box", "Coffee", 3, "", "");
        View root = a.getWindow().getDecorView();
        AppStart.click(root, "Personal (");
        AppStart.click(root, "Activity");
        // The first EditText is the search box; the lower-case query still has to match the
        // capitalised Dentist.
        AppStart.views(root, android.widget.EditText.class).get(0).setText("dentist");
        assertNotNull(AppStart.find(root, "Dentist"));
    }

    /** Taps each tab and then each of its sub-tab chips; every screen must show its expected text. */
    private static void walk(View root, String[][] tabs, String shown) {
        for (String[] tab : tabs) {
            // Every label is tapped in order, the tab itself first; the message names the label
            // whose screen lacked the text.
            for (String label : tab) {
                AppStart.click(root, label);
                assertNotNull(label + " shows " + shown, AppStart.find(root, shown));
            }
        }
    }
}
