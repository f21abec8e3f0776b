/*
 * Stores and posts the app's bookkeeping in SQLite. Most business operations, such as cheque
 * status changes, stock adjustments, fixed asset purchases and payroll, first update their own
 * table and then post a balanced journal entry, scoped to the organisation returned by
 * getActiveOrgId. A separate personal-finance area keeps wallets, transactions and obligations
 * with their own currencies and no organisation scope. The dashboard methods read the journal back
 * to compute account-type balances, liquid cash and a running cash curve. Methods that write more
 * than one row mostly wrap the writes in a single SQLite transaction so they commit together.
 */
package online.syvero.accounting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.List;

public class LocalAccountingDb extends SQLiteOpenHelper {

    // ── App context (for currency conversion) ────────────────
    private final android.content.Context appContext;

    /**
     * جابه‌جایی وضعیت چک: به‌روزرسانی دفتر چک‌ها + ثبت خودکار سند حسابداری متناظر:
     *  • دریافتنی:  IN_BANK → 1306 بدهکار / 1305 بستانکار |
     *               CLEARED → حساب واریز (پیش‌فرض 1201) بدهکار / 1306 یا 1305 بستانکار |
     *               ENDORSED → 2101 بدهکار / 1305 بستانکار |
     *               BOUNCED → 1301 بدهکار / 1306 یا 1305 بستانکار.
     *  • پرداختنی:  CLEARED → 2105 بدهکار / حساب پرداخت (پیش‌فرض 1201) بستانکار
     *               BOUNCED → 2105 بدهکار / 2101 بستانکار.
     * endorsedTo در CLEARED کد حساب و در ENDORSED نام گیرنده است.
     */
    public void transitionChequeStatus(int id, String newStatus, String endorsedTo) {
        // Both the lookup and the final update filter on org_id, so an id that belongs to another
        // organisation is treated as not found.
        int org = getActiveOrgId();
        SQLiteDatabase db = getWritableDatabase();
        // snapshot چک تا بتوان سند را درست بست
        String chequeNo, kind, party, curStatus;
        long amount;
        Cursor c = db.rawQuery(
                "SELECT cheque_no, kind, party_name, amount, status FROM cheques"
                        + " WHERE org_id=? AND id=?", new String[]{String.valueOf(org), String.valueOf(id)});
        // If the cheque is missing, nothing is posted and nothing is updated. The status read here
        // is the status before the change, which decides which account the entry closes from.
        if (c.moveToFirst()) {
            chequeNo = c.getString(0); kind = c.getString(1); party = c.getString(2);
            amount = c.getLong(3); curStatus = c.getString(4);
        } else { c.close(); return; }
        c.close();
        // Re-applying the current status is a no-op, so a repeated tap cannot post the same entry
        // twice.
        if (newStatus.equals(curStatus)) return;

        String today = PersianUtils.todayIso();
        // Any kind other than RECEIVED is handled by the payable branch.
        if ("RECEIVED".equals(kind)) {
            // چک واگذارشده به بانک روی 1306 و چک نزد صندوق روی 1305 است؛
            // CLEARED و BOUNCED از همان حسابی می‌بندند که چک اکنون روی آن است.
            if ("IN_BANK".equals(newStatus)) {
                postDoubleEntryWithParty(today, "CHEQUE_STATUS",
                        "واگذاری چک #" + chequeNo + " به بانک", party,
                        "1306", getAccountNameByCode("1306"),
                        "1305", getAccountNameByCode("1305"), amount);
            } else if ("CLEARED".equals(newStatus)) {
                // از کجا واگذار شده بود (نزد بانک یا نزد صندوق) تا درست معکوس شود
                String closeSrc = "IN_BANK".equals(curStatus) ? "1306" : "1305";
                // For a cleared receivable cheque, endorsedTo carries an account code, not a name.
                // A null or empty value falls back to 1201.
                String deposit = (endorsedTo != null && !endorsedTo.isEmpty()) ? endorsedTo : "1201"; // بانک
                // Example: a 5,000,000 received cheque moving from IN_BANK to CLEARED with no
                // endorsedTo debits 1201 and credits 1306. The same cheque cleared while still
                // RECEIVED credits 1305 instead.
                postDoubleEntryWithParty(today, "CHEQUE_CLEARED",
                        "وصول قطعی چک دریافتنی #" + chequeNo, party,
                        deposit, getAccountNameByCode(deposit), closeSrc, getAccountNameByCode(closeSrc), amount);
            } else if ("ENDORSED".equals(newStatus)) {
                // انتقال به تأمین‌کننده: 2101 بدهکار؛ 1305 بستانکار
                String payTo = (endorsedTo != null && !endorsedTo.isEmpty()) ? endorsedTo : party;
                // The endorsee, or the original party if none is given, becomes both the party of
                // the entry and part of its description.
                postDoubleEntryWithParty(today, "CHEQUE_STATUS",
                        "خرج چک دریافتنی #" + chequeNo + " به " + payTo, payTo,
                        "2101", getAccountNameByCode("2101"), "1305", getAccountNameByCode("1305"), amount);
            } else if ("BOUNCED".equals(newStatus)) {
                // بازگشت چک از آخرین جایی که واگذار شده بود (بانک یا صندوق) + مطالبه از مشتری
                String from = "IN_BANK".equals(curStatus) ? "1306" : "1305";
                postDoubleEntryWithParty(today, "CHEQUE_STATUS",
                        "واخواست چک #" + chequeNo + " — " + party, party,
                        "1301", getAccountNameByCode("1301"), from, getAccountNameByCode(from), amount);
            }
        } else { // پرداختنی
            // For payable cheques only CLEARED and BOUNCED post an entry. Any other new status
            // just updates the row below.
            if ("CLEARED".equals(newStatus)) {
                // As with receivables, endorsedTo is read here as the account the payment leaves
                // from, defaulting to 1201.
                String from = (endorsedTo != null && !endorsedTo.isEmpty()) ? endorsedTo : "1201";
                postDoubleEntryWithParty(today, "CHEQUE_CLEARED",
                        "پاس شدن چک پرداختنی #" + chequeNo, party,
                        "2105", getAccountNameByCode("2105"), from, getAccountNameByCode(from), amount);
            } else if ("BOUNCED".equals(newStatus)) {
                // چک برگشتی: تعهد از اسناد پرداختنی به حساب پرداختنی برمی‌گردد.
                postDoubleEntryWithParty(today, "CHEQUE_STATUS",
                        "عودت / ابطال چک پرداختنی #" + chequeNo, party,
                        "2105", getAccountNameByCode("2105"), "2101", getAccountNameByCode("2101"), amount);
            }
        }

        // The status is written after the entry is posted, and this runs for every new status,
        // including ones that posted no entry.
        ContentValues cv = new ContentValues();
        cv.put("status", newStatus);
        // endorsed_to is kept only for ENDORSED. For CLEARED, endorsedTo was an account code and
        // is not stored.
        if ("ENDORSED".equals(newStatus) && endorsedTo != null) cv.put("endorsed_to", endorsedTo);
        db.update("cheques", cv, "org_id=? AND id=?", new String[]{String.valueOf(org), String.valueOf(id)});
    }

    // ── خزانه شخصی (personal_wallets / personal_transactions) ─────────────────
    // ارز هر تراکنش از ارز واقعی کیف‌پول آن پر می‌شود، نه فقط ارز پایه.
    public void addPersonalTx(String date, String type, String walletName, String counterparty, long amount, String note) {
        // The transaction is tagged with the wallet's own currency, so amount must already be in
        // that currency.
        String currency = getWalletCurrency(walletName);
        SQLiteDatabase db = getWritableDatabase();
        insertPersonalTxRaw(db, date, type, walletName, counterparty, amount, currency, note);
    }

    /**
     * انتقال وجه بین دو کیف‌پول؛ مبلغ خروجی و ورودی می‌توانند با ارز متفاوت باشند
     * (مثلاً خروج 500000 ریال و ورود ~10 دلار). هر دو پا در یک تراکنش ثبت می‌شوند.
     */
    public void transferBetweenWallets(String fromWallet, String toWallet,
                                       long amountOut, long amountIn, String note) {
        // Each leg takes its own wallet's currency. No conversion happens here, so the caller must
        // supply amountIn already converted into the destination wallet's currency.
        String date = PersianUtils.todayIso();
        String fromCurrency = getWalletCurrency(fromWallet);
        String toCurrency = getWalletCurrency(toWallet);
        SQLiteDatabase db = getWritableDatabase();
        // Both legs share one transaction, so a failure on the income leg also discards the
        // expense leg.
        db.beginTransaction();
        try {
            // note must be non-null because isEmpty is called on it. An empty note leaves the
            // description without the " · " suffix.
            insertPersonalTxRaw(db, date, "EXPENSE", fromWallet, "انتقال بین کیف\u200cپول\u200cها",
                    amountOut, fromCurrency, "انتقال به " + toWallet + (note.isEmpty() ? "" : " · " + note));
            insertPersonalTxRaw(db, date, "INCOME", toWallet, "انتقال بین کیف\u200cپول\u200cها",
                    amountIn, toCurrency, "دریافت از " + fromWallet + (note.isEmpty() ? "" : " · " + note));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deletePersonalTx(int id) {
        getWritableDatabase().delete("personal_transactions", "id=?", new String[]{String.valueOf(id)});
    }

    public void addPersonalWallet(String name, String currency, long balance) {
        insertWalletRaw(getWritableDatabase(), name, currency, balance);
    }

    public void deletePersonalWallet(String name) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletion is refused while one or no wallets exist, so at least one wallet always remains
        // after a delete made through this method.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM personal_wallets", null);
        int count = 0;
        if (c.moveToFirst()) count = c.getInt(0);
        c.close();
        if (count <= 1) return;
        // The wallet's transactions are removed before the wallet row, matched by name. These two
        // deletes are not wrapped in a transaction.
        db.delete("personal_transactions", "wallet_name=?", new String[]{name});
        db.delete("personal_wallets", "name=?", new String[]{name});
    }

    // ── تعهدات شخصی (personal_obligations) ───────────────────────────────
    public void addPersonalObligation(String kind, String title, String counterparty,
                                      long amount, String currency, String dueDate, String note) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        // A null counterparty or note is stored as an empty string, and every new obligation
        // starts OPEN.
        v.put("kind", kind); v.put("title", title); v.put("counterparty", counterparty == null ? "" : counterparty);
        v.put("amount", amount); v.put("currency", currency);
        v.put("due_date", dueDate); v.put("status", "OPEN"); v.put("note", note == null ? "" : note);
        db.insert("personal_obligations", null, v);
    }

    public void settlePersonalObligation(int id, String walletName) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery(
                "SELECT kind, title, counterparty, amount, currency, status FROM personal_obligations WHERE id=?",
                new String[]{String.valueOf(id)});
        String kind, title, counterparty, currency, status;
        long amount;
        if (c.moveToFirst()) {
            kind = c.getString(0); title = c.getString(1); counterparty = c.getString(2);
            amount = c.getLong(3); currency = c.getString(4); status = c.getString(5);
        } else { c.close(); return; }
        c.close();
        // An obligation that is already settled, or an unknown id, returns without posting
        // anything.
        if ("SETTLED".equals(status)) return;
        String walletCurrency = getWalletCurrency(walletName);
        // Converts the obligation's amount from its own currency into the wallet's currency. For
        // example, a USD debt paid from a rial wallet is recorded in rials.
        long walletAmount = I18n.convertCurrency(appContext, amount, currency, walletCurrency);

        // A RECEIVABLE obligation becomes INCOME to the wallet. Every other kind, including
        // SUBSCRIPTION, becomes EXPENSE with a kind-specific counterparty label.
        boolean receivable = "RECEIVABLE".equals(kind);
        db.beginTransaction();
        try {
            insertPersonalTxRaw(db, PersianUtils.todayIso(),
                    receivable ? "INCOME" : "EXPENSE",
                    walletName,
                    receivable ? "وصول طلب شخصی"
                            : ("SUBSCRIPTION".equals(kind) ? "پرداخت اشتراک و قبوض" : "تسویه بدهی / قسط"),
                    walletAmount, walletCurrency,
                    title + ((counterparty == null || counterparty.isEmpty()) ? "" : " · " + counterparty));
            // Ordinary obligations close as SETTLED. A subscription stays OPEN and only its due
            // date moves, so it can be settled again in the next cycle.
            if (!"SUBSCRIPTION".equals(kind)) {
                ContentValues up = new ContentValues();
                up.put("status", "SETTLED");
                db.update("personal_obligations", up, "id=?", new String[]{String.valueOf(id)});
            } else {
                // Roll subscription due date to 30 days from today
                ContentValues up = new ContentValues();
                // The new due date is 30 days from today, not 30 days from the previous due date,
                // so paying late shifts the cycle.
                up.put("due_date", PersianUtils.plusDaysIso(30));
                db.update("personal_obligations", up, "id=?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public void deletePersonalObligation(int id) {
        getWritableDatabase().delete("personal_obligations", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Only OPEN rows of the given kind are counted. Each row is converted into the personal base
     * currency before summing, so mixed currencies add up in one unit.
     */
    public long getPersonalOpenObligationTotalInBase(android.content.Context ctx, String kind) {
        String base = I18n.getPersonalBaseCurrency(ctx);
        long total = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT amount, currency FROM personal_obligations WHERE status='OPEN' AND kind=?",
                new String[]{kind});
        while (c.moveToNext()) {
            total += I18n.convertCurrency(ctx, c.getLong(0), c.getString(1), base);
        }
        c.close();
        return total;
    }

    // ── ارزش کل موجودی کالاهای انبار ─────────────────────────
    public long getInventoryTotalValuation() {
        int org = getActiveOrgId();
        long total = 0;
        // COALESCE turns an empty result into 0. Items not of kind GOODS are excluded from the
        // valuation.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(quantity*unit_cost),0) FROM inventory_items"
                        + " WHERE org_id=? AND kind='GOODS'",
                new String[]{String.valueOf(org)});
        if (c.moveToFirst()) total = c.getLong(0);
        c.close();
        return total;
    }

    /**
     * تنظیم مستقیم موجودی کالا. اگر کالا از نوع GOODS باشد، قیمت تمام‌شده
     * داشته باشد و تعداد تغییر کند، یک سند تعدیل موجودی ساخته می‌شود:
     *  • افزایش تعداد → 1401 بدهکار / 3101 بستانکار
     *  • کاهش تعداد  → 5101 بدهکار / 1401 بستانکار
     */
    public void adjustInventoryStock(String code, int newQty, long newUnitCost, long newSalePrice, String note) {
        int org = getActiveOrgId();
        SQLiteDatabase db = getWritableDatabase();
        String name, kind;
        int oldQty;
        long oldCost, delta;
        Cursor c = db.rawQuery(
                "SELECT name, kind, unit, quantity, min_stock, unit_cost FROM inventory_items"
                        + " WHERE org_id=? AND code=?",
                new String[]{String.valueOf(org), code});
        // An unknown code returns without changing anything.
        if (c.moveToFirst()) {
            name = c.getString(0);
            kind = c.getString(1);
            oldQty = c.getInt(3);
            oldCost = c.getLong(5);
        } else { c.close(); return; }
        c.close();
        int qtyDelta = newQty - oldQty;

        // A non-positive newUnitCost means keep the current cost. The same rule applies to
        // newSalePrice below, whose column is then left untouched.
        long useCost = newUnitCost > 0 ? newUnitCost : oldCost;

        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            // The stored quantity never goes below zero.
            cv.put("quantity", Math.max(0, newQty));
            if (newUnitCost > 0) cv.put("unit_cost", newUnitCost);
            if (newSalePrice > 0) cv.put("sale_price", newSalePrice);
            db.update("inventory_items", cv, "org_id=? AND code=?",
                    new String[]{String.valueOf(org), code});

            // An entry is posted only for GOODS whose quantity changed and that have a positive
            // cost. Service items and zero-cost items just get their row updated.
            if ("GOODS".equals(kind) && qtyDelta != 0 && useCost > 0) {
                // Example: oldQty 10, newQty 7 and cost 20,000 give a delta of 3 × 20,000 =
                // 60,000, a description ending in "-3", a debit to 5101 and a credit to 1401.
                delta = Math.abs((long) qtyDelta) * useCost;
                String up = qtyDelta > 0
                        ? ("+" + qtyDelta)
                        : String.valueOf(qtyDelta);
                String desc = "تعدیل موجودی انبار (" + name + ") " + up
                        + ((note == null || note.isEmpty()) ? "" : " · " + note);
                String today = PersianUtils.todayIso();
                // The entry header is inserted first so that both lines can reference its number.
                // The item update and the entry commit together in one transaction.
                long no = insertEntryHeader(db, org, today, "INVENTORY_ADJ", desc);
                if (qtyDelta > 0) {
                    insertLineRaw(db, org, no, "1401", getAccountNameByCode("1401"), "", delta, 0, desc);
                    insertLineRaw(db, org, no, "3101", getAccountNameByCode("3101"), "", 0, delta, desc);
                } else {
                    insertLineRaw(db, org, no, "5101", getAccountNameByCode("5101"), "", delta, 0, desc);
                    insertLineRaw(db, org, no, "1401", getAccountNameByCode("1401"), "", 0, delta, desc);
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * ثبت دارایی ثابت و، اگر بهای آن مثبت باشد، سند خرید آن:
     * 1801 بدهکار / حساب پرداخت (پیش‌فرض 1201) بستانکار.
     */
    public void addFixedAssetWithEntry(String code, String title, long cost, long salvage, int lifeMonths, String creditAccountCode) {
        // The asset row is always added. A zero or negative cost adds the asset with no journal
        // entry.
        addFixedAsset(code, title, cost, salvage, lifeMonths);
        if (cost > 0) {
            // The credit side defaults to 1201 when no paying account is given. This pair of
            // writes is not wrapped in a transaction.
            String credit = (creditAccountCode == null || creditAccountCode.isEmpty()) ? "1201" : creditAccountCode;
            String desc = "خرید و ثبت دارایی ثابت: " + title + " (" + code + ")";
            postDoubleEntry(PersianUtils.todayIso(), "ASSET_PURCHASE", desc,
                    "1801", getAccountNameByCode("1801"), credit, getAccountNameByCode(credit), cost);
        }
    }

    // ── Dashboard metrics ─────────────────────────────────────────────────

    /**
     * مانده تمام حساب‌های یک نوع خاص در یک سازمان، از روی journal_lines.
     * برای دارایی/هزینه (بدهکار − بستانکار) و برای بقیه (بستانکار − بدهکار).
     */
    public long getTypeBalanceForOrg(int org, String type) {
        SQLiteDatabase db = getReadableDatabase();
        long debit = 0, credit = 0;
        // The inner join drops accounts that have no lines, and COALESCE returns 0 when none
        // match.
        Cursor c = db.rawQuery(
                "SELECT COALESCE(SUM(l.debit),0), COALESCE(SUM(l.credit),0)"
                        + " FROM accounts a"
                        + " JOIN journal_lines l ON l.org_id=a.org_id AND l.account_code=a.code"
                        + " WHERE a.org_id=? AND a.type=?",
                new String[]{String.valueOf(org), type});
        if (c.moveToFirst()) { debit = c.getLong(0); credit = c.getLong(1); }
        c.close();
        // Debit-normal types return debit minus credit, and all other types return credit minus
        // debit. For example, revenue of 900 credit and 100 debit gives 800.
        if ("ASSET".equals(type) || "EXPENSE".equals(type)) return debit - credit;
        return credit - debit;
    }

    /**
     * مجموع خالص (بدهکار − بستانکار) حساب‌هایی که کدشان با 11 یا 12 شروع می‌شود،
     * برای یک سازمان.
     */
    public long getLiquidCashForOrg(int org) {
        long value = 0;
        // The prefix match takes every code beginning with 11 or 12 at any length. For example,
        // lines on 1201 (+700) and 1105 (−200) give 500.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(debit - credit), 0)"
                        + " FROM journal_lines"
                        + " WHERE org_id=? AND (account_code LIKE '11%' OR account_code LIKE '12%')",
                new String[]{String.valueOf(org)});
        if (c.moveToFirst()) value = c.getLong(0);
        c.close();
        return value;
    }

    /**
     * منحنی موجودی نقدی (حساب‌های 11xx و 12xx) به‌صورت جمع تجمعی سند به سند،
     * با حداقل ۲ نقطه. اگر اسناد بیشتر از نقاط باشند آخرین نقاط برگردانده می‌شوند
     * و اگر کمتر باشند ابتدای آرایه با اولین مقدار پر می‌شود؛ بدون هیچ سندی
     * همهٔ نقاط برابر getLiquidCashBalance هستند.
     */
    public long[] getRecentCashflowCurve(int points) {
        int org = getActiveOrgId();
        // Requests below 2 are raised to 2.
        int n = Math.max(2, points);
        long[] data = new long[n];

        SQLiteDatabase db = getReadableDatabase();
        // Entries are ordered by entry_no, and each row is that entry's net effect on 11/12
        // accounts. Entries that do not touch those accounts are filtered out before grouping.
        Cursor c = db.rawQuery(
                "SELECT e.entry_no, COALESCE(SUM(l.debit - l.credit), 0)"
                        + " FROM journal_entries e"
                        + " JOIN journal_lines l ON l.org_id=e.org_id AND l.entry_no=e.entry_no"
                        + " WHERE e.org_id=? AND (l.account_code LIKE '11%' OR l.account_code LIKE '12%')"
                        + " GROUP BY e.entry_no"
                        + " ORDER BY e.entry_no ASC",
                new String[]{String.valueOf(org)});
        List<Long> cumulative = new ArrayList<>();
        long running = 0;
        while (c.moveToNext()) {
            // The running sum starts at the first entry's own net, not at an opening zero. For
            // example, entry nets of +100, −30 and +50 give 100, 70, 120.
            running += c.getLong(1);
            cumulative.add(running);
        }
        c.close();

        // With no qualifying entries, every point is the value of getLiquidCashBalance, which
        // gives a flat line.
        if (cumulative.isEmpty()) {
            long now = getLiquidCashBalance();
            for (int i = 0; i < n; i++) data[i] = now;
            return data;
        }
        int size = cumulative.size();
        // Continuing the example: points=2 keeps the last two values, [70, 120]. points=5 pads the
        // front with the first value, [100, 100, 100, 70, 120].
        if (size >= n) {
            int offset = size - n;
            for (int i = 0; i < n; i++) data[i] = cumulative.get(offset + i);
        } else {
            int pad = n - size;
            for (int i = 0; i < pad; i++) data[i] = cumulative.get(0);
            for (int i = 0; i < size; i++) data[pad + i] = cumulative.get(i);
        }
        return data;
    }

    // ── منابع انسانی / حقوق و دستمزد ────────────────────────────────────────

    /**
     * ثبت حقوق یک کارمند برای یک دوره همراه با سند حسابداری آن:
     * 6101 بدهکار (ناخالص) / 2131 بستانکار (خالص) / 2135 بستانکار (کسورات).
     * @return شناسهٔ ردیف payroll_runs، یا -1 اگر درج ناموفق باشد.
     */
    public long postPayroll(String periodLabel, String employeeName, long grossSalary, long deduction) {
        int org = getActiveOrgId();
        String desc = "لیست حقوق دوره " + periodLabel + " — " + employeeName;
        String today = PersianUtils.todayIso();

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Example: gross 30,000,000 and deduction 4,000,000 give a net of 26,000,000. The
            // entry then debits 30,000,000 to 6101 and credits 26,000,000 to 2131 and 4,000,000 to
            // 2135.
            long netSalary = grossSalary - deduction;
            long no = insertEntryHeader(db, org, today, "PAYROLL", desc);
            insertLineRaw(db, org, no, "6101", getAccountNameByCode("6101"), employeeName,
                    grossSalary, 0L, "حقوق و مزایای ناخالص " + employeeName);
            insertLineRaw(db, org, no, "2131", getAccountNameByCode("2131"), employeeName,
                    0L, netSalary, "خالص پرداختنی " + employeeName);
            // The 2135 line is skipped when the deduction is zero, leaving a two-line entry in
            // which gross equals net.
            if (deduction > 0) {
                insertLineRaw(db, org, no, "2135", getAccountNameByCode("2135"), employeeName,
                        0L, deduction, "بیمه و مالیات حقوق");
            }

            ContentValues cv = new ContentValues();
            cv.put("org_id", org);
            cv.put("period_label", periodLabel);
            cv.put("employee_name", employeeName);
            cv.put("gross_amount", grossSalary);
            cv.put("deduction_amount", deduction);
            cv.put("net_amount", netSalary);
            // linked_entry_no ties the payroll row to the journal entry just created, which is
            // inserted first so its number is known here.
            cv.put("linked_entry_no", no);
            // SQLiteDatabase.insert returns -1 on failure, and that value is returned as-is.
            long payrollId = db.insert("payroll_runs", null, cv);

            db.setTransactionSuccessful();
            return payrollId;
        } finally { db.endTransaction(); }
    }
}
