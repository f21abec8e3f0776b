/*
 * Builds the report and personal-finance cards of EnterpriseV7Suite against seeded books and
 * checks their figures through the displayed text. It covers trial-balance columns, receivable
 * aging, the treasury forecast, health ratios, investments, split bills and a multi-line invoice.
 * Helpers find views by contained text, by exact row label or by hint. SQL scalars compare
 * on-screen figures with the journal. Expected amounts go through PersianUtils.fmt, so they follow
 * the same number formatting as the cards. setUp fixes English and the Toman personal base, so
 * labels and units are stable.
 */
package online.syvero.accounting;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnterpriseSuiteTest {
    private Activity act;
    private LocalAccountingDb db;
    private int refreshes;
    /**
     * Counts callback runs; each successful save or settle action adds one.
     */
    private final AppDialogs.Refreshable ref = () -> refreshes++;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        I18n.setLanguagePref(act, "en");
        I18n.setPersonalBaseCurrency(act, "TOMAN");
        db = new LocalAccountingDb(act);
    }

    private void company(long capital) {
        // Every company here uses 9% default VAT. The capital is what the trial-balance test
        // expects in the Opening column.
        db.createOrganization("Test Co", "IR", "IRR", "GREGORIAN", 9, "", capital);
    }

    private static TextView find(View root, String part) {
        for (View v : AppStart.views(root, View.class)) {
            // Returns the first TextView, in AppStart.views order, whose text contains part, so a
            // short fragment can match an earlier view.
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        }
        throw new AssertionError("no text " + part);
    }

    /** The texts of the row whose label is exactly label. */
    private static String row(View root, String label) {
        for (View v : AppStart.views(root, View.class)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
                StringBuilder sb = new StringBuilder();
                // Collects every TextView under the label's parent, each followed by '|', so a
                // label and value pair reads as "label|value|".
                for (View w : AppStart.views((View) v.getParent(), View.class)) if (w instanceof TextView) sb.append(((TextView) w).getText()).append('|');
                return sb.toString();
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static EditText hinted(View root, String hint, int index) {
        List<EditText> out = new ArrayList<>();
        // Null hints are skipped; index picks among fields that share one hint, such as the same
        // column on different invoice lines.
        for (EditText e : AppStart.views(root, EditText.class)) if (e.getHint() != null && hint.equals(e.getHint().toString())) out.add(e);
        return out.get(index);
    }

    private static View dialogRoot() {
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails early if the latest dialog has already been dismissed.
        assertTrue(d.isShowing());
        return d.getWindow().getDecorView();
    }

    private long sqlLong(String sql, String... args) {
        Cursor c = db.getReadableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        long v = c.getLong(0);
        c.close();
        return v;
    }

    private String fmt(long v) {
        return PersianUtils.fmt(act, v);
    }

    @Test
    public void sixColumnTotalsBalance() {
        company(1_000_000);
        db.postProInvoice(PersianUtils.todayIso(), "SALES", "Buyer", db.getItemNames().get(0), 1, 500, 0, true, false, "", "");
        View card = EnterpriseV7Suite.buildSixColumnTrialBalanceCard(act, db);
        // Turnover leaves out OPENING_BALANCE entries, so the capital counts only in the Opening
        // column; the matching credit sum below shows turnover balances.
        long turnover = sqlLong("SELECT SUM(l.debit) FROM journal_lines l JOIN journal_entries e ON e.entry_no = l.entry_no WHERE e.posting_kind != 'OPENING_BALANCE' AND l.org_id = ?",
            String.valueOf(db.getActiveOrgId()));
        assertEquals(sqlLong("SELECT SUM(l.credit) FROM journal_lines l JOIN journal_entries e ON e.entry_no = l.entry_no WHERE e.posting_kind != 'OPENING_BALANCE' AND l.org_id = ?",
            String.valueOf(db.getActiveOrgId())), turnover);
        // The totals text is the direct child right after the "Column totals" label.
        TextView totals = (TextView) ((ViewGroup) card).getChildAt(((ViewGroup) card).indexOfChild(find(card, "Column totals")) + 1);
        String t = totals.getText().toString();
        assertTrue(t, t.startsWith("Opening:  Dr " + fmt(1_000_000) + "  ·  Cr " + fmt(1_000_000) + "\nTurnover:  Dr " + fmt(turnover) + "  ·  Cr " + fmt(turnover)));
        // The third totals line reads "Closing:  Dr X  ·  Cr Y"; removing the prefix and splitting
        // on the separator leaves X and Y to compare.
        String[] closing = t.split("\n")[2].replace("Closing:  Dr ", "").split("  ·  Cr ");
        assertEquals(closing[0], closing[1]);
        find(card, "✓ Balanced");
        // Account 1201's detail view follows its "1201 — " heading, and its opening carries the
        // full capital as a debit with nothing on credit.
        TextView bank = (TextView) ((ViewGroup) card).getChildAt(((ViewGroup) card).indexOfChild(find(card, "1201 — ")) + 1);
        assertTrue(bank.getText().toString().startsWith("Opening:  Dr " + fmt(1_000_000) + "  ·  Cr 0"));
    }

    @Test
    public void agingBucketsByAgeAndMask() {
        company(0);
        String item = db.getItemNames().get(1);
        db.postProInvoice(PersianUtils.plusDaysIso(-45), "SALES", "Old Buyer", item, 1, 1000, 0, false, false, "", "");
        db.postProInvoice(PersianUtils.todayIso(), "SALES", "New Buyer", item, 1, 500, 0, false, false, "", "");
        // Invoices dated 45 days back fall in 31–60 days and today's in 0–30. The one posted with
        // the ninth argument true is left out, giving 1000 + 500 = 1500 over 2 invoices. With the
        // eighth argument false, no VAT is added despite the 9% default.
        db.postProInvoice(PersianUtils.plusDaysIso(-45), "SALES", "Cash Buyer", item, 1, 700, 0, false, true, "", "");
        View card = EnterpriseV7Suite.buildAgingReceivablesCard(act, db);
        assertEquals("31–60 days|" + fmt(1000) + " IRR  ·  1 inv.|", row(card, "31–60 days"));
        assertEquals("0–30 days|" + fmt(500) + " IRR  ·  1 inv.|", row(card, "0–30 days"));
        assertEquals("Over 90 days|0 IRR  ·  0 inv.|", row(card, "Over 90 days"));
        assertEquals("Total receivable|" + fmt(1500) + " IRR  ·  2 inv.|", row(card, "Total receivable"));
        assertEquals("Old Buyer\n0–30 days: 0  ·  31–60 days: " + fmt(1000) + "  ·  61–90 days: 0  ·  Over 90 days: 0", find(card, "Old Buyer").getText().toString());
        // With the privacy mask on, the rebuilt card shows amounts as bullets while invoice counts
        // stay visible.
        UiKit.togglePrivacyMask(act);
        card = EnterpriseV7Suite.buildAgingReceivablesCard(act, db);
        assertEquals("31–60 days|•••••• IRR  ·  1 inv.|", row(card, "31–60 days"));
    }

    @Test
    public void treasuryForecastProjectsCashChequesAndInvoices() {
        company(1_000_000);
        String item = db.getItemNames().get(1);
        // A received cheque of 300 is due in 10 days and an issued one of 100 in 20 days.
        db.addCheque("1", "", "RECEIVED", "A", "Bank", PersianUtils.plusDaysIso(10), 300);
        db.addCheque("2", "", "ISSUED", "B", "Bank", PersianUtils.plusDaysIso(20), 100);
        db.postProInvoice(PersianUtils.todayIso(), "SALES", "A", item, 1, 1000, 0, false, false, "", "");
        db.postProInvoice(PersianUtils.todayIso(), "PURCHASE", "B", item, 1, 200, 0, false, false, "", "");
        long cash = db.getLiquidCashBalance();
        // Liquid cash equals the 1,000,000 capital, so the unpaid invoices have not changed it.
        assertEquals(1_000_000, cash);
        View card = EnterpriseV7Suite.buildTreasuryForecastCard(act, db);
        assertTrue(row(card, "Liquid cash now").contains(fmt(cash) + " IRR"));
        assertTrue(find(card, "Cheques to receive").getText().toString().contains(PersianUtils.plusDaysIso(10)));
        assertTrue(row(card, "Unpaid sales invoices").contains("+" + fmt(1000) + " IRR"));
        assertTrue(row(card, "Unpaid purchases and returns").contains("−" + fmt(200) + " IRR"));
        // Received cheques and unpaid sales add, while issued cheques and unpaid purchases
        // subtract: 1,000,000 + 300 + 1000 − 100 − 200 = 1,001,000.
        assertEquals("Projected balance|" + fmt(cash + 300 + 1000 - 100 - 200) + " IRR|", row(card, "Projected balance"));
    }

    @Test
    public void financialHealthRatios() {
        // No company is created here; the test works on personal wallets, transactions and
        // obligations only.
        String wallet = db.getWalletNames().get(0);
        db.addPersonalTx(PersianUtils.todayIso(), "INCOME", wallet, "Salary", 1000, "");
        db.addPersonalTx(PersianUtils.todayIso(), "EXPENSE", wallet, "Food", 250, "");
        db.addPersonalObligation("PAYABLE", "Rent", "Owner", 150, "TOMAN", PersianUtils.plusDaysIso(5), "");
        UiKit.setMonthlyBudgetInBase(act, 1000);
        View card = EnterpriseV7Suite.buildFinancialHealthCard(act, db);
        // Savings rate is (1000 − 250) / 1000 = 75%, and debt to assets is 150 / 750 = 20%.
        // Spending is 250 of the 1000 budget, or 25%, and net worth is 750 − 150 = 600.
        assertEquals("Savings rate|75%|", row(card, "Savings rate"));
        assertEquals("Debt to assets|20%|", row(card, "Debt to assets"));
        assertTrue(row(card, "30-day spending of budget").startsWith("30-day spending of budget|25%  ·  250 Toman / " + fmt(1000) + " Toman"));
        assertTrue(row(card, "Net worth").contains("600 Toman"));
    }

    @Test
    public void investmentHoldingIsRecordedAndValued() {
        View card = EnterpriseV7Suite.buildInvestmentPortfolioCard(act, db, ref);
        find(card, "+ Add holding").performClick();
        View dlg = dialogRoot();
        // Choosing USD prefills field 1, which the next assertion expects to read 294050
        // formatted, before it is overwritten.
        AppStart.views(dlg, Spinner.class).get(0).setSelection(2); // USD
        ShadowLooper.idleMainLooper();
        List<EditText> fields = AppStart.views(dlg, EditText.class);
        assertEquals(fmt(294050), fields.get(1).getText().toString());
        fields.get(0).setText("2");
        // A quantity of 2 at a buy price of 250000 Toman, kept as avg_buy_toman.
        fields.get(1).setText("250000");
        find(dlg, "Save Holding").performClick();
        assertEquals(1, refreshes);
        assertEquals(250000, sqlLong("SELECT avg_buy_toman FROM personal_investments WHERE asset = 'USD' AND qty = 2"));
        card = EnterpriseV7Suite.buildInvestmentPortfolioCard(act, db, ref);
        // Market value uses the prefilled rate, not the buy price: 2 × 294050 = 588100. The gain
        // is 588100 − 500000 = 88100, and 88100 / 500000 = 17.62%, shown as +17.6%.
        assertEquals("Total market value|" + fmt(588100) + " Toman|", row(card, "Total market value"));
        assertTrue(find(card, "Gain / loss: ").getText().toString().contains("+" + fmt(88100) + " Toman  (+17.6%)"));
    }

    @Test
    public void splitBillIsAddedAndSettled() {
        View card = EnterpriseV7Suite.buildSplitExpensesCard(act, db, ref);
        find(card, "+ New shared bill").performClick();
        View dlg = dialogRoot();
        List<EditText> fields = AppStart.views(dlg, EditText.class);
        fields.get(0).setText("Dinner");
        fields.get(1).setText("900");
        // Names are split on both the Latin comma and the Arabic comma "،", and the blank entry is
        // dropped, leaving three. The card rejoins them with "، ", and 900 / 3 = 300 each.
        fields.get(2).setText("Ali, Sara،  , Me");
        find(dlg, "Save Bill").performClick();
        assertEquals(1, refreshes);
        card = EnterpriseV7Suite.buildSplitExpensesCard(act, db, ref);
        find(card, "Open bills: 900 Toman");
        assertTrue(find(card, "Share each").getText().toString().startsWith("Ali، Sara، Me\nShare each: 300 Toman"));
        ((View) find(card, "Dinner").getParent().getParent()).performClick();
        // The settle button sets settled to 1 and bumps refreshes to 2. The rebuilt card then
        // shows no open amount.
        find(dialogRoot(), "Mark as settled").performClick();
        assertEquals(2, refreshes);
        assertEquals(1, sqlLong("SELECT settled FROM personal_split_expenses WHERE title = 'Dinner'"));
        card = EnterpriseV7Suite.buildSplitExpensesCard(act, db, ref);
        find(card, "Open bills: 0 Toman");
        find(card, "Settled ✓");
    }

    @Test
    public void multiLineInvoicePostsOneBalancedEntry() throws Exception {
        company(0);
        List<String> items = db.getItemNames();
        long entries = sqlLong("SELECT COUNT(*) FROM journal_entries");
        EnterpriseV7Suite.showMultiLineInvoiceModal(act, db, ref);
        View dlg = dialogRoot();
        find(dlg, "+ Add line").performClick();
        // After "+ Add line", spinner 3 is the item picker of the second line. Picking item 1
        // fills that line's price from getItemDefaultPrice(..., true).
        AppStart.views(dlg, Spinner.class).get(3).setSelection(1); // second line: the service item
        ShadowLooper.idleMainLooper();
        assertEquals(String.valueOf(db.getItemDefaultPrice(items.get(1), true)), hinted(dlg, "Unit price", 1).getText().toString());
        hinted(dlg, "Qty", 0).setText("2");
        hinted(dlg, "Unit price", 0).setText("1000");
        hinted(dlg, "Discount", 0).setText("100");
        // An empty price on line two makes posting fail with a toast, and no invoice row is
        // written.
        hinted(dlg, "Unit price", 1).setText("");
        find(dlg, "Post Invoice").performClick();
        assertEquals("Every line needs an item, a quantity and a price.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sqlLong("SELECT COUNT(*) FROM invoices"));
        hinted(dlg, "Unit price", 1).setText("500");
        // Line one is 2 × 1000 − 100 = 1900 and line two is 500, for a net of 2400. VAT at 9% is
        // 216, so the total is 2616.
        assertTrue(find(dlg, "Total: ").getText().toString().contains("Total: " + fmt(2616)));
        find(dlg, "Post Invoice").performClick();
        assertEquals(1, refreshes);

        // Both lines post as a single new journal entry whose debits equal its credits. The full
        // 2616 is a debit on account 1301, and paid_amount stays 0.
        assertEquals(entries + 1, sqlLong("SELECT COUNT(*) FROM journal_entries"));
        Cursor c = db.getReadableDatabase().rawQuery("SELECT kind, total_amount, tax_amount, linked_entry_no, items_json, paid_amount FROM invoices", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("SALES", c.getString(0));
        assertEquals(2616, c.getLong(1));
        assertEquals(216, c.getLong(2));
        long entry = c.getLong(3);
        // items_json keeps each line's ItemName, Qty, UnitPrice and Discount in the order the
        // lines were entered.
        JSONArray lines = new JSONArray(c.getString(4));
        assertEquals(0, c.getLong(5));
        c.close();
        assertEquals(sqlLong("SELECT SUM(debit) FROM journal_lines WHERE entry_no = ?", String.valueOf(entry)),
            sqlLong("SELECT SUM(credit) FROM journal_lines WHERE entry_no = ?", String.valueOf(entry)));
        assertEquals(2616, sqlLong("SELECT debit FROM journal_lines WHERE entry_no = ? AND account_code = '1301'", String.valueOf(entry)));
        assertEquals(2, lines.length());
        JSONObject a = lines.getJSONObject(0), b = lines.getJSONObject(1);
        assertEquals(items.get(0), a.getString("ItemName"));
        assertEquals(2, a.getInt("Qty"));
        assertEquals(1000, a.getLong("UnitPrice"));
        assertEquals(100, a.getLong("Discount"));
        assertEquals(items.get(1), b.getString("ItemName"));
        assertEquals(1, b.getInt("Qty"));
        assertEquals(500, b.getLong("UnitPrice"));
        assertEquals(0, b.getLong("Discount"));
    }
}
