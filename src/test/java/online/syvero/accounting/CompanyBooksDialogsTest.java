/*
 * Drives the company-books dialogs of AppDialogs, plus a discount calculator and the date picker,
 * by typing into and tapping the views of the latest shown dialog. It then checks the rows and
 * journal entries they leave in LocalAccountingDb. Each test starts from a freshly created EUR
 * organization whose seeded accounts, customer and GDS-01 goods item the tests rely on. The 19 it
 * is created with shows up as a 19 percent charge in the totals. The finder helpers idle the main
 * looper before reading, so views built by posted work are present. Field and spinner indexes
 * count within the dialog in view order. The refreshed counter records each Refreshable callback,
 * and tests compare it to the number of successful posts.
 */
package online.syvero.accounting;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The company books' dialogs of AppDialogs, driven through their views on a fresh company. */
@RunWith(RobolectricTestRunner.class)
public class CompanyBooksDialogsTest {
    private Activity act;
    private LocalAccountingDb db;
    /**
     * Counts the calls of ref made by the dialogs.
     */
    private int refreshed;
    private final AppDialogs.Refreshable ref = () -> refreshed++;
    private static final String CUSTOMER = "Global Horizon Enterprises";
    private static final String GOODS = "Commercial Server & Network Appliance"; // GDS-01: 10 on hand, cost 840

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        db = new LocalAccountingDb(act);
        // Every test gets a new organization, so stock counts and entries start from the seeded
        // state.
        db.createOrganization("Test Co", "DE", "EUR", "GREGORIAN", 19, "", 0);
    }

    @After
    public void tearDown() { db.close(); }

    // ---- finders ----

    private <T extends View> List<T> views(Class<T> type) {
        // Lets pending main-looper work finish, so the dialog's views are current before they are
        // listed.
        ShadowLooper.idleMainLooper();
        return AppStart.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    private void type(int i, String text) { views(EditText.class).get(i).setText(text); }

    /**
     * Idles after selecting, so the selection listener's effects, such as a prefilled field, are
     * in place before the next step.
     */
    private void pick(int spinner, int pos) { views(Spinner.class).get(spinner).setSelection(pos); ShadowLooper.idleMainLooper(); }

    private boolean hasButton(String text) {
        for (Button b : views(Button.class)) if (b.getText().toString().contains(text)) return true;
        return false;
    }

    /**
     * Taps the first button whose text contains the given text, then idles; fails when none
     * matches.
     */
    private void click(String text) {
        for (Button b : views(Button.class)) {
            if (b.getText().toString().contains(text)) { b.performClick(); ShadowLooper.idleMainLooper(); return; }
        }
        fail("no button " + text);
    }

    private String allText() {
        StringBuilder sb = new StringBuilder();
        for (TextView t : views(TextView.class)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    private String str(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        // Returns the first column of the first row, or null when the query yields no row;
        // arguments are bound as strings.
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, a)) { return c.moveToFirst() ? c.getString(0) : null; }
    }

    /**
     * A null result, such as MAX over no rows, reads as 0.
     */
    private long num(String sql, Object... args) { String s = str(sql, args); return s == null ? 0 : Long.parseLong(s); }

    private long lastEntry(String kind) { return num("SELECT MAX(entry_no) FROM journal_entries WHERE posting_kind = ?", kind); }

    /** Asserts the entry balances at the given total and that account got the given debit and credit. */
    private void assertEntry(long entryNo, long total, String account, long dr, long cr) {
        // lastEntry gives 0 when no entry of the kind exists.
        assertTrue("entry of kind missing", entryNo > 0);
        // Debits and credits must both sum to total, which also proves the entry balances.
        assertEquals(total, num("SELECT SUM(debit) FROM journal_lines WHERE entry_no = ?", entryNo));
        assertEquals(total, num("SELECT SUM(credit) FROM journal_lines WHERE entry_no = ?", entryNo));
        assertEquals(dr, num("SELECT SUM(debit) FROM journal_lines WHERE entry_no = ? AND account_code = ?", entryNo, account));
        assertEquals(cr, num("SELECT SUM(credit) FROM journal_lines WHERE entry_no = ? AND account_code = ?", entryNo, account));
    }

    private boolean showing() { return ShadowDialog.getLatestDialog().isShowing(); }

    // ---- invoices ----

    @Test
    public void invoiceRefusesEmptyAmountThenPostsCreditPurchaseOfGoods() {
        AppDialogs.showProInvoiceModal(act, db, ref);
        pick(0, 3);                      // PURCHASE
        pick(3, 1);                      // credit
        // Choosing a purchase prefills the amount with the item's cost of 840.
        assertEquals(PersianUtils.fmt(act, 840), views(EditText.class).get(1).getText().toString());  // cost for a purchase
        type(0, "3");
        // An empty amount must be refused with a toast, leaving the dialog open and no invoice
        // written.
        type(1, "");
        click("Post Invoice");
        assertEquals("Invalid quantity or amount.", ShadowToast.getTextOfLatestToast());
        assertTrue(showing());
        assertEquals(0, num("SELECT COUNT(*) FROM invoices WHERE kind = 'PURCHASE'"));

        type(1, "1000");
        click("Post Invoice");
        assertFalse(showing());
        assertEquals(1, refreshed);
        // 3 × 1000 = 3000, plus 19 percent, gives 3570, all owed on account 2101; stock goes from
        // 10 to 13.
        assertEquals(3570, num("SELECT total_amount FROM invoices WHERE kind = 'PURCHASE' AND payment_method = 'CREDIT' AND item_name = ?", GOODS));
        assertEntry(lastEntry("PURCHASE_INVOICE"), 3570, "2101", 0, 3570);
        assertEquals(13, num("SELECT quantity FROM inventory_items WHERE code = 'GDS-01'"));
    }

    @Test
    public void inspectorSettlesCreditInvoiceAndConvertsProforma() {
        // A credit sale of one unit at 1000 with the tax flag off, so 1000 is due and stock falls
        // to 9.
        long credit = db.postProInvoice(PersianUtils.todayIso(), "SALES", CUSTOMER, GOODS, 1, 1000, 0, false, false, "", "");
        AppDialogs.showInvoiceInspectorModal(act, db, credit, ref);
        assertTrue(allText().contains("Credit"));
        assertTrue(allText().contains("Balance due: " + PersianUtils.fmt(act, 1000)));
        pick(0, 0);                      // 1101
        click("Settle Balance Due");
        assertEquals(1000, num("SELECT paid_amount FROM invoices WHERE invoice_no = ?", credit));
        // Settling into 1101 records a receipt that debits 1101 with the full 1000.
        assertEntry(lastEntry("RECEIPT"), 1000, "1101", 1000, 0);

        long pro = db.postProInvoice(PersianUtils.todayIso(), "PROFORMA", CUSTOMER, GOODS, 2, 1000, 0, false, false, "", "");
        AppDialogs.showInvoiceInspectorModal(act, db, pro, ref);
        assertFalse(hasButton("Settle"));
        click("Convert to Sales Invoice");   // cash into the first bank account
        // Converting replaces the proforma rather than copying it, and the sale is cash into 1101.
        assertEquals(0, num("SELECT COUNT(*) FROM invoices WHERE kind = 'PROFORMA'"));
        long sale = num("SELECT linked_entry_no FROM invoices WHERE kind = 'SALES' AND payment_method = 'CASH' AND quantity = 2");
        // The total is 2000 of revenue plus 2 × 840 = 1680 of cost, so 3680; stock falls from 9 to
        // 7.
        assertEntry(sale, 2000 + 2 * 840, "1101", 2000, 0);
        assertEquals(7, num("SELECT quantity FROM inventory_items WHERE code = 'GDS-01'"));

        // A proforma from the multi-line editor keeps its lines: goods revenue, stock and cost of goods.
        String today = PersianUtils.todayIso();
        // Three goods at 1000 plus a 500 subscription line, still as a proforma.
        long multi = db.postInvoiceLines(today, today, "PROFORMA", CUSTOMER, java.util.Arrays.asList(
            new LocalAccountingDb.InvoiceLine(GOODS, 3, 1000, 0), new LocalAccountingDb.InvoiceLine("Enterprise Cloud & Consulting Subscription", 1, 500, 0)), false, false, "", "");
        AppDialogs.showInvoiceInspectorModal(act, db, multi, ref);
        click("Convert to Sales Invoice");
        // Only the multi-line sale has items_json mentioning Qty, which tells it apart from the
        // earlier cash sale.
        long sale2 = num("SELECT linked_entry_no FROM invoices WHERE kind = 'SALES' AND items_json LIKE '%Qty%'");
        // 3500 plus 3 × 840 = 2520 of cost gives 6020, yet 4201 is credited only the goods' 3000;
        // stock falls from 7 to 4.
        assertEntry(sale2, 3500 + 3 * 840, "4201", 0, 3000);
        assertEquals(4, num("SELECT quantity FROM inventory_items WHERE code = 'GDS-01'"));

        // A credit sales return is settled by paying the customer back on their receivable; a proforma has nothing to settle.
        long ret = db.postProInvoice(today, "SALES_RETURN", CUSTOMER, GOODS, 1, 1000, 0, false, false, "", "");
        AppDialogs.showInvoiceInspectorModal(act, db, ret, ref);
        pick(0, 0);                      // 1101
        click("Settle Balance Due");
        assertEntry(lastEntry("PAYMENT"), 1000, "1301", 1000, 0);
        // Settling a proforma returns 0.
        assertEquals(0, db.settleCreditInvoice(db.postProInvoice(today, "PROFORMA", CUSTOMER, GOODS, 1, 1000, 0, false, false, "", ""), "1101"));
        // Two settlements and two conversions called ref.
        assertEquals(4, refreshed);
    }

    // ---- inventory ----

    @Test
    public void itemIsSavedAndStockAdjustmentPostsItsEntry() {
        AppDialogs.showInventoryItemModal(act, db, ref);
        // Fields 0, 1, 3, 5 and 6 take code, name, quantity, unit cost and sale price; kind is
        // left at its default, GOODS.
        type(0, "GDS-07");
        type(1, "Rack Cabinet");
        type(3, "4");
        type(5, "300");
        type(6, "450");
        click("Save Item");
        assertEquals("GOODS|4|300|450", str("SELECT kind || '|' || quantity || '|' || unit_cost || '|' || sale_price FROM inventory_items WHERE code = 'GDS-07' AND name = 'Rack Cabinet'"));

        AppDialogs.showInventoryAdjustModal(act, db, "GDS-01", ref);
        pick(0, 1);                      // stock out
        type(0, "3");
        type(2, "damaged");
        click("Post Adjustment");
        // Taking out 3 leaves 7 and posts 3 × 840 = 2520, debited to 5101.
        assertEquals(7, num("SELECT quantity FROM inventory_items WHERE code = 'GDS-01'"));
        assertEntry(lastEntry("INVENTORY_ADJ"), 3 * 840, "5101", 3 * 840, 0);

        AppDialogs.showInventoryAdjustModal(act, db, "GDS-01", ref);
        pick(0, 1);                      // more out than the 7 held: only the 7 move
        type(0, "20");
        click("Post Adjustment");
        // Asking for 20 of the 7 held moves only 7, so quantity ends at 0 and 1401 is credited 7 ×
        // 840 = 5880.
        assertEquals(0, num("SELECT quantity FROM inventory_items WHERE code = 'GDS-01'"));
        assertEntry(lastEntry("INVENTORY_ADJ"), 7 * 840, "1401", 0, 7 * 840);
        assertEquals(3, refreshed);
    }

    // ---- parties ----

    @Test
    public void partyIsSavedAndStatementShowsBalanceAndDials() {
        AppDialogs.showPartyModal(act, db, ref);
        type(0, "PRT-205");
        type(1, "Acme Supplies");
        // The second entry of the kind spinner is SUPPLIER.
        pick(0, 1);
        type(2, "0211234567");
        click("Save Counterparty");
        assertEquals("SUPPLIER|0211234567", str("SELECT kind || '|' || phone FROM parties WHERE code = 'PRT-205' AND name = 'Acme Supplies'"));

        db.recordTreasuryTransfer(PersianUtils.todayIso(), "RECEIPT", CUSTOMER, "1201", 500, "", "");
        // With the tax flag on, 1000 becomes 1190 owed, so after the 500 receipt the receivable is
        // 690.
        db.postProInvoice(PersianUtils.todayIso(), "SALES", CUSTOMER, GOODS, 1, 1000, 0, true, false, "", ""); // 1190 on credit
        AppDialogs.showPartyStatementModal(act, db, CUSTOMER, "+97145551234");
        assertTrue(allText().contains("Receivable: " + PersianUtils.fmt(act, 690)));
        // The receipt row's running balance is −500, and the last row's balance is 690.
        assertTrue(allText().contains("Bal: " + PersianUtils.fmt(act, -500)));
        String last = allText().substring(allText().lastIndexOf("Bal: "));
        assertTrue(last, last.startsWith("Bal: " + PersianUtils.fmt(act, 690)));
        click("Call");
        // Call starts ACTION_DIAL on a tel: URI of the number passed to the statement modal.
        Intent dial = Shadows.shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+97145551234", dial.getDataString());
    }

    // ---- cheques and treasury ----

    @Test
    public void issuedChequeIsRegisteredWithItsEntry() {
        AppDialogs.showNewChequeModal(act, db, ref);
        pick(0, 1);                      // ISSUED
        type(0, "4411");
        type(2, "Sparkasse");
        type(3, "6000");
        // Field 2 takes the bank name and field 3 the amount; an issued cheque starts IN_PROGRESS
        // and credits 2105 with its 6000.
        click("Register Cheque");
        assertEquals("IN_PROGRESS", str("SELECT status FROM cheques WHERE cheque_no = '4411' AND kind = 'ISSUED' AND amount = 6000"));
        assertEntry(lastEntry("TREASURY_CHEQUE"), 6000, "2105", 0, 6000);
        assertEquals(1, refreshed);
    }

    @Test
    public void chequeLifecycleOffersOnlyLegalMoves() {
        db.addCheque("9001", "", "RECEIVED", CUSTOMER, "Bank", PersianUtils.todayIso(), 5000);
        int id = (int) num("SELECT id FROM cheques WHERE cheque_no = '9001'");
        // An in-progress received cheque offers both Endorsed and In Bank.
        AppDialogs.showChequeLifecycleModal(act, db, id, "9001", "RECEIVED", "IN_PROGRESS", 5000, ref);
        assertTrue(hasButton("Endorsed"));
        click("→ In Bank");
        assertEquals("IN_BANK", str("SELECT status FROM cheques WHERE id = ?", id));
        // Moving the cheque to the bank debits 1306 with its 5000.
        assertEntry(lastEntry("CHEQUE_STATUS"), 5000, "1306", 5000, 0);

        AppDialogs.showChequeLifecycleModal(act, db, id, "9001", "RECEIVED", "IN_BANK", 5000, ref);
        // Once in the bank the earlier moves are gone; clearing goes into the account chosen in
        // spinner 0.
        assertFalse(hasButton("Endorsed"));
        assertFalse(hasButton("In Bank"));
        pick(0, 0);                      // deposit into 1101
        click("→ Cleared");
        assertEquals("CLEARED", str("SELECT status FROM cheques WHERE id = ?", id));
        assertEntry(lastEntry("CHEQUE_CLEARED"), 5000, "1101", 5000, 0);

        AppDialogs.showChequeLifecycleModal(act, db, id, "9001", "RECEIVED", "CLEARED", 5000, ref);
        // A cleared cheque offers no further move, and only the two status changes called ref.
        assertFalse(hasButton("→"));
        assertEquals(2, refreshed);
    }

    @Test
    public void chequeDiscountCalculatorTakesAFractionalMonthlyRate() {
        HolooProSuite.showRasDiscountCalculatorModal(act, db);
        type(0, "1000000");
        type(1, "30");
        type(2, "2.5");
        // 1,000,000 at 2.5 percent for 30 days gives a 25,000 deduction; the expected text uses
        // the − minus sign and a grouped number.
        assertTrue(allText().contains("Discount Deduction: −25,000 "));
    }

    @Test
    public void treasuryPaymentPostsBankCredit() {
        // Passing false opens the payment form, as the stored PAYMENT kind shows.
        AppDialogs.showTreasuryTransferModal(act, db, false, ref);
        // The second entry of spinner 2 is bank account 1201.
        pick(2, 1);                      // 1201
        type(0, "700");
        type(1, "REF-9");
        click("Post Transfer");
        assertEquals("PAYMENT|1201|700", str("SELECT kind || '|' || bank_code || '|' || amount FROM treasury_receipts WHERE ref_no = 'REF-9'"));
        // The payment credits the bank with 700.
        assertEntry(lastEntry("PAYMENT"), 700, "1201", 0, 700);
        assertEquals(1, refreshed);
    }

    // ---- ledger ----

    @Test
    public void accountIsAddedAndItsCardexShowsTheBalance() {
        AppDialogs.showNewAccountModal(act, db, ref);
        type(0, "6401");
        type(1, "Travel");
        // The fifth type is EXPENSE; the account takes the organization's EUR currency.
        pick(0, 4);                      // EXPENSE
        click("Create Account");
        assertEquals("EXPENSE|EUR", str("SELECT type || '|' || currency FROM accounts WHERE code = '6401' AND name = 'Travel'"));

        // Debits 6401 and credits 1201 with 250, so the cardex shows 250 both as the balance and
        // as the row's running balance.
        db.postDoubleEntry(PersianUtils.todayIso(), "EXPENSE", "Trip", "6401", "Travel", "1201", "Bank", 250);
        AppDialogs.showAccountCardexModal(act, db, "6401", "Travel", "EXPENSE");
        String text = allText();
        assertTrue(text.contains("Balance: " + PersianUtils.fmt(act, 250)));
        assertTrue(text.contains("Bal: " + PersianUtils.fmt(act, 250)));
    }

    @Test
    public void compoundVoucherRefusesUnbalancedThenPostsBalanced() {
        AppDialogs.showCompoundVoucherModal(act, db, ref);
        List<String> labels = db.getAccountLabels();
        // Spinner positions are looked up from the "code — name" labels rather than fixed.
        int bank = labels.indexOf("1201 — " + db.getAccountNameByCode("1201"));
        int capital = labels.indexOf("3101 — " + db.getAccountNameByCode("3101"));
        pick(0, bank);
        pick(2, capital);
        type(0, "Owner top-up");
        type(1, "100");                  // line 1 Dr
        type(5, "90");                   // line 2 Cr
        click("Post Voucher");
        // 100 Dr against 90 Cr is refused with an Unbalanced toast, and nothing is posted.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unbalanced"));
        assertEquals(0, lastEntry("COMPOUND"));

        type(5, "100");
        // An empty line is added before posting, yet the entry has only two lines, so blank lines
        // are not stored.
        click("+ Add Line");
        click("Post Voucher");
        long e = lastEntry("COMPOUND");
        assertEntry(e, 100, "3101", 0, 100);
        assertEquals(2, num("SELECT COUNT(*) FROM journal_lines WHERE entry_no = ?", e));
        assertEquals(1, refreshed);
    }

    @Test
    public void journalInspectorPostsReversalOnce() {
        // Rent of 900 debits 6201 and credits 1201; the reversal swaps the sides and debits 1201.
        long e = db.postDoubleEntry(PersianUtils.todayIso(), "EXPENSE", "Rent", "6201", "Rent", "1201", "Bank", 900);
        AppDialogs.showJournalVoucherInspector(act, db, e, ref);
        assertTrue(allText().contains("6201 — Rent"));
        click("Post Reversal");
        assertEquals(1, num("SELECT is_reversed FROM journal_entries WHERE entry_no = ?", e));
        assertEntry(lastEntry("REVERSAL"), 900, "1201", 900, 0);
        // Reopened, a reversed entry offers no second reversal, and only the one reversal called
        // ref.
        AppDialogs.showJournalVoucherInspector(act, db, e, ref);
        assertFalse(hasButton("Post Reversal"));
        assertEquals(1, refreshed);
    }

    // ---- payroll and fixed assets ----

    @Test
    public void payrollIsPosted() {
        AppDialogs.showPayrollModal(act, db, ref);
        // Field 1 is the name, field 2 the gross and field 3 the deduction; field 0 is left as
        // shown.
        type(1, "Sara");
        type(2, "3000");
        type(3, "500");
        click("Post Payroll");
        // Net is 3000 − 500 = 2500, filed under the year-month prefix of today's ISO date.
        assertEquals(2500, num("SELECT net_amount FROM payroll_runs WHERE employee_name = 'Sara' AND period_label = ?", PersianUtils.todayIso().substring(0, 7)));
        // The entry totals the 3000 gross, while 2131 is credited only the 2500 net.
        assertEntry(lastEntry("PAYROLL"), 3000, "2131", 0, 2500);
        assertEquals(1, refreshed);
    }

    @Test
    public void fixedAssetBoughtOnCreditPostsItsEntry() {
        AppDialogs.showFixedAssetModal(act, db, ref);
        type(0, "AST-9");
        type(1, "Laptop");
        type(2, "12000");
        // The spinner lists the bank accounts first, so the position equal to their count is the
        // entry after them, 2101 on credit.
        pick(0, db.getBankAccountLabels().size());   // 2101 on credit
        click("Save Asset");
        // Life in months is not typed, so the stored 60 is the form's default.
        assertEquals(12000, num("SELECT cost FROM fixed_assets WHERE code = 'AST-9' AND life_months = 60"));
        assertEntry(lastEntry("ASSET_PURCHASE"), 12000, "2101", 0, 12000);
        assertEquals(1, refreshed);
    }

    // ---- date pickers ----

    private String picked;

    /**
     * Opens the picker at startIso, selects an index in the day spinner, confirms and returns the
     * ISO date the callback received.
     */
    private String pickDate(String startIso, String calendar, int daySpinner, int dayIndex) {
        PersianUtils.showSmartDatePicker(act, startIso, calendar, (iso, display) -> picked = iso);
        ShadowLooper.idleMainLooper();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<Spinner> sp = AppStart.views(d.getWindow().getDecorView(), Spinner.class);
        sp.get(daySpinner).setSelection(dayIndex);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return picked;
    }

    @Test
    public void datePickersKeepRealMonthLengths() {
        // Gregorian spinners are year, month, day; Jalali ones day, month, year.
        assertEquals("2024-01-31", pickDate("2024-01-31", "GREGORIAN", 2, 30));
        // 2024 is a leap year, so index 28 is day 29.
        assertEquals("2024-02-29", pickDate("2024-02-29", "GREGORIAN", 2, 28));
        // Index 30 on a 28-day February yields the month's last day, 28.
        assertEquals("2023-02-28", pickDate("2023-02-01", "GREGORIAN", 2, 30));
        // Jalali month 12 of 1403 offers a 30th day, which is 2025-03-20; in 1404 the same index
        // yields day 29.
        assertEquals(PersianUtils.jalaliToIso(1403, 12, 30), pickDate(PersianUtils.jalaliToIso(1403, 12, 1), "JALALI", 0, 29));
        assertEquals("2025-03-20", PersianUtils.jalaliToIso(1403, 12, 30));
        assertEquals(PersianUtils.jalaliToIso(1404, 12, 29), pickDate(PersianUtils.jalaliToIso(1404, 12, 1), "JALALI", 0, 29));
    }
}
