/*
 * These Robolectric tests open the app's personal-finance dialogs on a plain Activity with a fresh
 * LocalAccountingDb. Each test fills fields by index, presses buttons found by their label, and
 * then checks the result through the database's getters or through raw SQL on its tables. The
 * helpers always search the most recently shown dialog, so every step acts on whichever dialog
 * opened last. The Refreshable counter tells an accepted action, which calls back, apart from a
 * refused one, which does not.
 */
package online.syvero.accounting;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalDialogsTest {
    private Activity act;
    private LocalAccountingDb db;
    private String primary; // the default wallet of a fresh database, in USD
    /**
     * Counts calls to ref. It starts at 0 in every test because JUnit 4 builds a new instance of
     * the class for each test method.
     */
    private int refreshed;
    private final AppDialogs.Refreshable ref = () -> refreshed++;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        db = new LocalAccountingDb(act);
        // The tests rely on a fresh database listing exactly one wallet: after one wallet is
        // created, the count is asserted as 2.
        primary = db.getWalletNames().get(0);
    }

    /**
     * Collects every view of class c under the latest dialog's decor view. The indexes given to
     * nth and type count views of that class in the order AppStart.views returns them.
     */
    private static <T extends View> List<T> shown(Class<T> c) {
        return AppStart.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), c);
    }

    private <T extends View> T nth(Class<T> c, int i) {
        return shown(c).get(i);
    }

    private int count(Class<? extends View> c) {
        return shown(c).size();
    }

    /**
     * Matches substrings, so a check such as "960" also passes when the number sits inside a
     * longer label.
     */
    private boolean shows(String text) {
        for (TextView v : shown(TextView.class)) if (v.getText().toString().contains(text)) return true;
        return false;
    }

    /**
     * Needs an exact label match. After the click it idles the main looper so that work posted by
     * the click runs before the next assertion. If no button carries that text, the test fails.
     */
    private void click(String text) {
        for (Button v : shown(Button.class)) if (v.getText().toString().equals(text)) { v.performClick(); ShadowLooper.idleMainLooper(); return; }
        fail("no button " + text);
    }

    private void type(int i, String s) { nth(EditText.class, i).setText(s); }

    /**
     * Presses the positive button of the latest AlertDialog, which is the confirmation that Delete
     * actions open on top of their dialog.
     */
    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows. The cursor is closed by try-with-resources.
     */
    private String one(String sql, String... args) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) { return c.moveToFirst() ? c.getString(0) : null; }
    }

    @Test
    public void taggedIncomeIsBookedIntoTheWallet() {
        AppDialogs.showPersonalTxModalWithDefault(act, db, true, ref);
        type(0, "250");
        // The tag is typed with a leading '#', but the stored project_tag is "trip" without it.
        // The category is never typed and is stored as "Salary & Wages".
        type(1, "#trip");
        click("Save Transaction");
        // The wallet starts at 0, so a single income of 250 gives exactly 250.
        assertEquals(250, db.getWalletBalance(primary));
        assertEquals("INCOME|Salary & Wages|trip", one("SELECT kind || '|' || category || '|' || project_tag FROM personal_transactions"));
        assertEquals(1, refreshed);
    }

    @Test
    public void expenseRefusesAnEmptyAmountThenBooks() {
        AppDialogs.showPersonalTxModalWithDefault(act, db, false, ref);
        Dialog dlg = ShadowDialog.getLatestDialog();
        // An empty amount is refused with a toast. The dialog stays open and no row is written, so
        // the second save below runs in the same dialog.
        click("Save Transaction");
        assertEquals("Invalid amount.", ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());
        assertEquals("0", one("SELECT COUNT(*) FROM personal_transactions"));
        type(0, "100");
        click("Save Transaction");
        assertFalse(dlg.isShowing());
        // An expense of 100 on an empty wallet gives -100, so a wallet balance may go below zero.
        assertEquals(-100, db.getWalletBalance(primary));
        assertEquals("EXPENSE", one("SELECT kind FROM personal_transactions"));
    }

    @Test
    public void savingsBoxPaysOutOnlyWhatItHolds() {
        db.addPersonalSavingsBox("Trip", 1000, "USD", "", "");
        // Clicking the box's entry in the card opens its dialog. The card is built again before
        // each action to get a fresh dialog.
        AppStart.click(HolooProSuite.buildPersonalSavingsBoxesCard(act, db, ref), "Trip");
        type(0, "250");
        click("+ Deposit into Savings Box");
        AppStart.click(HolooProSuite.buildPersonalSavingsBoxesCard(act, db, ref), "Trip");
        type(0, "600");
        // Only 250 is held in the box, so the request for 600 pays back 250. Trace: wallet 0 − 250
        // deposit + 250 returned = 0, and the box is back to 0. Each of the two actions refreshes
        // once.
        click("− Withdraw Back to Wallet");
        assertEquals(0, db.getWalletBalance(primary));
        assertEquals("0", one("SELECT saved_amount FROM personal_savings_boxes"));
        assertEquals(2, refreshed);
    }

    @Test
    public void newWalletIsCreatedAndATakenNameRefused() {
        AppDialogs.showNewWalletModal(act, db, ref);
        type(0, "Rial Card");
        nth(Spinner.class, 0).setSelection(1); // IRR
        // Lets the spinner's selection listener run, so the amount line below is shown in the
        // newly chosen currency.
        ShadowLooper.idleMainLooper();
        type(1, "5000000");
        assertTrue(shows("= 5,000,000 " + I18n.currencyUnit(act, "IRR"))); // the amount's line follows the currency
        click("Create Wallet");
        assertEquals("IRR", db.getWalletCurrency("Rial Card"));
        assertEquals(5_000_000, db.getWalletBalance("Rial Card"));

        AppDialogs.showNewWalletModal(act, db, ref);
        // Reusing the first wallet's name is refused. The wallet count stays 2, and refreshed
        // stays 1 from the first creation only.
        type(0, primary);
        click("Create Wallet");
        assertEquals("Wallet name is empty or taken.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, db.getWalletNames().size());
        assertEquals(1, refreshed);
    }

    @Test
    public void inspectorShowsTheWalletAndDeletesItAfterConfirming() {
        db.addPersonalWallet("Cash", "USD", 1000);
        db.addPersonalTx(PersianUtils.todayIso(), "EXPENSE", "Cash", "Lunch spot", 40, "");
        AppDialogs.showWalletInspectorModal(act, db, "Cash", ref);
        // 1000 opening balance − 40 expense = 960.
        assertTrue(shows("960"));
        assertTrue(shows("Lunch spot"));
        // This click only asks for confirmation. Both wallets still exist until confirm() runs.
        click("Delete Wallet");
        assertEquals(2, db.getWalletNames().size());
        confirm();
        assertFalse(db.getWalletNames().contains("Cash"));
        // Deleting a wallet also removes its transactions.
        assertEquals("0", one("SELECT COUNT(*) FROM personal_transactions WHERE wallet_name = 'Cash'"));
        assertEquals(1, refreshed);
    }

    @Test
    public void crossCurrencyTransferMovesBothWallets() {
        db.addPersonalWallet("Rial", "IRR", 100_000_000);
        AppDialogs.showWalletTransferModal(act, db, ref);
        // Spinner position 1 is the wallet added above, because the default wallet comes first in
        // the list.
        nth(Spinner.class, 0).setSelection(1); // from Rial
        nth(Spinner.class, 1).setSelection(0); // to the USD wallet
        type(0, "50000000");
        // The expected amount is computed with the same conversion the dialog uses. The dialog
        // fills its second field with that amount as soon as the source amount is typed.
        long in = I18n.convertCurrency(act, 50_000_000, "IRR", "USD");
        assertTrue(in > 0);
        assertEquals(in, PersianUtils.parseAmount(nth(EditText.class, 1).getText().toString()));
        click("Transfer");
        // 100,000,000 − 50,000,000 leaves 50,000,000. The USD wallet goes from 0 up to the
        // converted amount.
        assertEquals(50_000_000, db.getWalletBalance("Rial"));
        assertEquals(in, db.getWalletBalance(primary));
        assertEquals(1, refreshed);
    }

    @Test
    public void obligationIsRecordedOpen() {
        AppDialogs.showPersonalObligationModal(act, db, ref);
        // The fields are, in order, title, counterparty and amount. Kind, currency, status and due
        // date are never set here, so the assertion checks their defaults: RECEIVABLE, USD, OPEN
        // and 30 days from today.
        type(0, "Loan to Ali");
        type(1, "Ali");
        type(2, "300");
        click("Save");
        assertEquals("RECEIVABLE|Ali|300|USD|OPEN|" + PersianUtils.plusDaysIso(30),
            one("SELECT kind || '|' || counterparty || '|' || amount || '|' || currency || '|' || status || '|' || due_date FROM personal_obligations WHERE title = 'Loan to Ali'"));
        assertEquals(1, refreshed);
    }

    @Test
    public void settlingMovesTheWalletAndDeleteRemoves() {
        db.addPersonalObligation("PAYABLE", "Rent", "", 400, "USD", PersianUtils.todayIso(), "");
        db.addPersonalObligation("PAYABLE", "Gym", "", 50, "USD", PersianUtils.todayIso(), "");
        int rent = Integer.parseInt(one("SELECT id FROM personal_obligations WHERE title = 'Rent'"));
        int gym = Integer.parseInt(one("SELECT id FROM personal_obligations WHERE title = 'Gym'"));
        AppDialogs.showSettleObligationModal(act, db, rent, "Rent", 400, "USD", "PAYABLE", ref);
        // Settling a payable of 400 takes it from the wallet (0 → -400) and marks the obligation
        // SETTLED.
        click("Settle");
        assertEquals(-400, db.getWalletBalance(primary));
        assertEquals("SETTLED", one("SELECT status FROM personal_obligations WHERE id = ?", String.valueOf(rent)));

        AppDialogs.showSettleObligationModal(act, db, gym, "Gym", 50, "USD", "PAYABLE", ref);
        // Deleting after confirmation removes the obligation without touching the wallet, which
        // stays at -400. Settle and delete each refresh once, for a total of 2.
        click("Delete");
        confirm();
        assertNull(one("SELECT id FROM personal_obligations WHERE id = ?", String.valueOf(gym)));
        assertEquals(-400, db.getWalletBalance(primary));
        assertEquals(2, refreshed);
    }

    @Test
    public void quickActionSheetOffersEachWorkspacesEntries() {
        // The mode decides the sheet's entries: 5 buttons in corporate mode and 4 in personal
        // mode.
        UiKit.setWorkspaceMode(act, UiKit.MODE_CORPORATE);
        AppDialogs.showQuickActionSheet(act, db, ref);
        assertEquals(5, count(Button.class));
        for (String s : new String[]{"Quick Invoice", "Treasury Receipt", "Treasury Payment", "Journal Voucher", "New Company"}) assertTrue(s, shows(s));

        UiKit.setWorkspaceMode(act, UiKit.MODE_PERSONAL);
        AppDialogs.showQuickActionSheet(act, db, ref);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(4, count(Button.class));
        for (String s : new String[]{"Income (+)", "Expense (−)", "Wallet Transfer", "Bank SMS"}) assertTrue(s, shows(s));
        click("Expense (−)");
        assertFalse(sheet.isShowing());
        assertTrue(shows("Personal Transaction"));
        // Choosing an entry closes the sheet and opens the transaction dialog, whose first spinner
        // starts at position 0.
        assertEquals(0, nth(Spinner.class, 0).getSelectedItemPosition());
    }
}
