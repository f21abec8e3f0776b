/*
 * Stores organization bookkeeping and personal multi-currency wallets in SQLite. The organization
 * data covers parties, inventory items, accounts, journal entries and lines, cheques and invoices,
 * and every one of those queries is scoped to getActiveOrgId(); personal wallets and their
 * transactions have no org column. The private raw helpers each write one row into a database
 * handle the caller passes in, so seeding and posting can group many rows in one transaction. No
 * balance is stored: every balance is summed from journal lines or transactions on each call, and
 * the sign follows the account type.
 */
package online.syvero.accounting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.List;

/**
 * متن فارسی: دیتابیس محلی حسابداری + داده‌سازی نمونه + کیف‌پول‌های شخصی چندارزی
 */
public class LocalAccountingDb extends SQLiteOpenHelper {

    /**
     * Seeds a sample organization with items and three entries, all dated today, and each entry
     * balances. Opening: 3,200,000 + 1,560,000 debit = 4,760,000 credit. Invoice: 504,000 debit =
     * 420,000 revenue + 84,000 tax. Expense: 95,000 each side.
     */
    private void seedInitialRussiaOrgData(SQLiteDatabase db, int orgId) {
        String today = PersianUtils.todayIso();
        ensureDefaultPartiesForOrg(db, orgId, "RU");
        // The service row has quantity 1 and minimum 0. The goods row has quantity 6 against a
        // minimum of 2, so getLowStockItemsCount does not count it until the quantity drops to 2.
        insertItemRaw(db, orgId, "SRV-RU-01", "Syvero Enterprise SaaS License (Annual)", "SERVICE", "License", 1, 0, 0L, 420000L);
        insertItemRaw(db, orgId, "GDS-RU-01", "Dedicated AI Compute Node (Moscow)", "GOODS", "Node", 6, 2, 260000L, 380000L);

        long entry1 = insertEntryHeader(db, orgId, today, "OPENING_BALANCE", "Opening Share Capital & Sberbank RUB Balance");
        insertLineRaw(db, orgId, entry1, "1201", "Sberbank Corporate Account (Расчётный счёт)", "", 3200000L, 0L, "Initial RUB Bank Deposit");
        insertLineRaw(db, orgId, entry1, "1401", "Merchandise Inventory", "", 1560000L, 0L, "Initial Hardware Stock");
        insertLineRaw(db, orgId, entry1, "3101", "Registered Share Capital & Equity", "", 0L, 4760000L, "Authorized Share Capital (Уставный капитал)");

        long entry2 = insertEntryHeader(db, orgId, today, "SALES_INVOICE", "B2B Invoice #RU-101 to ООО ТехноПарк Москва (incl. 20% НДС)");
        insertLineRaw(db, orgId, entry2, "1201", "Sberbank Corporate Account (Расчётный счёт)", "ООО ТехноПарк Москва (TechnoPark)", 504000L, 0L, "Sberbank Wire Settlement");
        insertLineRaw(db, orgId, entry2, "4101", "Cloud & Service Subscription Revenue", "ООО ТехноПарк Москва (TechnoPark)", 0L, 420000L, "SaaS Subscription Revenue");
        // The tax credit of 84,000 is 20% of the 420,000 revenue, and the two credits together
        // match the 504,000 debit above.
        insertLineRaw(db, orgId, entry2, "2201", "НДС к уплате (20%)", "ООО ТехноПарк Москва (TechnoPark)", 0L, 84000L, "20% Output НДС");

        // The invoice row must be written after entry2, because it stores that header's row id in
        // linked_entry_no. Its amounts agree with the entry: 1 × 420,000 − 0 discount + 84,000 tax
        // = 504,000, all of it paid.
        ContentValues invo = new ContentValues();
        invo.put("org_id", orgId);
        invo.put("kind", "SALES");
        invo.put("date", today);
        invo.put("party_name", "ООО ТехноПарк Москва (TechnoPark)");
        invo.put("item_name", "Syvero Enterprise SaaS License (Annual)");
        invo.put("quantity", 1);
        invo.put("unit_price", 420000L);
        invo.put("discount_amount", 0L);
        invo.put("tax_amount", 84000L);
        invo.put("total_amount", 504000L);
        invo.put("paid_amount", 504000L);
        invo.put("payment_method", "CASH");
        invo.put("linked_entry_no", entry2);
        invo.put("moadian_tax_no", "ИНН-7701234560-UPD01");
        db.insert("invoices", null, invo);

        long entry3 = insertEntryHeader(db, orgId, today, "EXPENSE", "Selectel Moscow Datacenter Hosting Settlement");
        insertLineRaw(db, orgId, entry3, "6201", "Cloud Infrastructure & Datacenter Expense", "Selectel Cloud Datacenter", 95000L, 0L, "Monthly Rack & Bandwidth");
        insertLineRaw(db, orgId, entry3, "1201", "Sberbank Corporate Account (Расчётный счёт)", "", 0L, 95000L, "Bank Transfer RUB");
    }

    /**
     * CONFLICT_IGNORE skips, without raising, a row that breaks a uniqueness constraint on
     * parties. Any such constraint is defined by the table schema, not here.
     */
    private void insertPartyRaw(SQLiteDatabase db, int orgId, String code, String name, String kind, String phone, String nid, long limit, String notes) {
        ContentValues v = new ContentValues();
        v.put("org_id", orgId);
        v.put("code", code);
        v.put("name", name);
        v.put("kind", kind);
        v.put("phone", phone);
        v.put("national_id", nid);
        v.put("credit_limit", limit);
        v.put("notes", notes);
        db.insertWithOnConflict("parties", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Like the party insert, this uses CONFLICT_IGNORE, so a row that collides with a constraint
     * on inventory_items is dropped instead of replacing the existing item and its quantity.
     */
    private void insertItemRaw(SQLiteDatabase db, int orgId, String code, String name, String kind, String unit, int qty, int minStock, long cost, long price) {
        ContentValues v = new ContentValues();
        v.put("org_id", orgId);
        v.put("code", code);
        v.put("name", name);
        v.put("kind", kind);
        v.put("unit", unit);
        v.put("quantity", qty);
        v.put("min_stock", minStock);
        v.put("unit_cost", cost);
        v.put("sale_price", price);
        db.insertWithOnConflict("inventory_items", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Returns the new header's row id, or -1 if SQLiteDatabase.insert fails. Callers pass this
     * value as entry_no to insertLineRaw. Every new entry starts with is_reversed and cloud_synced
     * set to 0.
     */
    private long insertEntryHeader(SQLiteDatabase db, int orgId, String date, String kind, String summary) {
        ContentValues v = new ContentValues();
        v.put("org_id", orgId);
        v.put("effective_date", date);
        v.put("posting_kind", kind);
        v.put("summary", summary);
        v.put("is_reversed", 0);
        v.put("cloud_synced", 0);
        return db.insert("journal_entries", null, v);
    }

    /**
     * A null party or description is stored as an empty string. Queries that match party_name = ?
     * therefore see '' rather than NULL, and postDoubleEntry's blank party lands as '' too.
     */
    private void insertLineRaw(SQLiteDatabase db, int orgId, long entryNo, String code, String name, String party, long debit, long credit, String desc) {
        ContentValues v = new ContentValues();
        v.put("org_id", orgId);
        v.put("entry_no", entryNo);
        v.put("account_code", code);
        v.put("account_name", name);
        v.put("party_name", party != null ? party : "");
        v.put("debit", debit);
        v.put("credit", credit);
        v.put("description", desc != null ? desc : "");
        db.insert("journal_lines", null, v);
    }

    /**
     * Wallets are looked up by name everywhere else. Transactions refer to a wallet only through
     * this name text, not through its id.
     */
    private void insertWalletRaw(SQLiteDatabase db, String name, String curr, long bal) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("currency", curr);
        v.put("opening_balance", bal);
        db.insertWithOnConflict("personal_wallets", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * The sign comes from kind at read time: getWalletBalance adds amount only when kind is INCOME
     * and subtracts it for any other kind. amount itself is stored as given.
     */
    private void insertPersonalTxRaw(SQLiteDatabase db, String date, String kind, String wallet, String category, long amount, String curr, String note) {
        ContentValues v = new ContentValues();
        v.put("date", date);
        v.put("kind", kind);
        v.put("wallet_name", wallet);
        v.put("category", category);
        v.put("amount", amount);
        v.put("currency", curr);
        v.put("note", note != null ? note : "");
        db.insert("personal_transactions", null, v);
    }

    /**
     * Falls back to the code itself when the active org has no account with that code, so callers
     * always get a non-null label.
     */
    private String getAccountNameForOrg(SQLiteDatabase db, int orgId, String code) {
        Cursor cursor = db.rawQuery("SELECT name FROM accounts WHERE org_id = ? AND code = ?", new String[]{String.valueOf(orgId), code});
        String name = cursor.moveToFirst() ? cursor.getString(0) : code;
        cursor.close();
        return name;
    }

    /**
     * The inner join drops lines whose code has no account row. ASSET and EXPENSE are debit-normal
     * and every other type is credit-normal. For example, 500 of debits and 200 of credits give
     * 300 for ASSET and −300 for LIABILITY.
     */
    public long getTypeBalance(String type) {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT COALESCE(SUM(l.debit),0), COALESCE(SUM(l.credit),0) FROM journal_lines l " +
                        "JOIN accounts a ON a.org_id = l.org_id AND a.code = l.account_code WHERE a.org_id = ? AND a.type = ?",
                new String[]{String.valueOf(orgId), type});
        long debit = 0, credit = 0;
        if (cursor.moveToFirst()) {
            debit = cursor.getLong(0);
            credit = cursor.getLong(1);
        }
        cursor.close();
        return "ASSET".equals(type) || "EXPENSE".equals(type) ? debit - credit : credit - debit;
    }

    public long getAccountBalance(String code) {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getReadableDatabase();
        // The LEFT JOIN with GROUP BY still returns one row with zero sums for an account that has
        // no lines. A code missing from accounts returns no row, so the balance stays 0.
        Cursor cursor = db.rawQuery(
                "SELECT a.type, COALESCE(SUM(l.debit),0), COALESCE(SUM(l.credit),0) FROM accounts a " +
                        "LEFT JOIN journal_lines l ON l.org_id = a.org_id AND l.account_code = a.code WHERE a.org_id = ? AND a.code = ? GROUP BY a.code",
                new String[]{String.valueOf(orgId), code});
        long balance = 0;
        if (cursor.moveToFirst()) {
            String type = cursor.getString(0);
            long debit = cursor.getLong(1);
            long credit = cursor.getLong(2);
            balance = "ASSET".equals(type) || "EXPENSE".equals(type) ? debit - credit : credit - debit;
        }
        cursor.close();
        return balance;
    }

    /**
     * جمع مانده حساب‌های نقد سازمان (کدهای 1101، 1201، 1205 و 1211)
     */
    public long getLiquidCashBalance() {
        // Runs four separate queries; a code with no account row adds 0. Code 1221, although
        // listed by getBankAccountLabels, is not part of this sum.
        return getAccountBalance("1101") + getAccountBalance("1201") + getAccountBalance("1205") + getAccountBalance("1211");
    }

    public long getPartyNetBalance(String partyName) {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getReadableDatabase();
        // Computes debit minus credit across four fixed codes whatever their type, so a positive
        // result means the party's lines are net debit. The party is matched by its exact name.
        // Seeded lines on 1201 are not counted, because 1201 is outside the list.
        Cursor cursor = db.rawQuery(
                "SELECT COALESCE(SUM(debit - credit), 0) FROM journal_lines " +
                        "WHERE org_id = ? AND party_name = ? AND account_code IN ('1301','2101','1305','2105')",
                new String[]{String.valueOf(orgId), partyName});
        long balance = 0;
        if (cursor.moveToFirst()) balance = cursor.getLong(0);
        cursor.close();
        return balance;
    }

    /** شمارش چک‌هایی که در جریان یا در بانک هستند */
    public int getDueChequesCount() {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getReadableDatabase();
        // Counts only cheques whose status is exactly one of these two values; any other status is
        // ignored.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM cheques WHERE org_id = ? AND status IN ('IN_PROGRESS','IN_BANK')", new String[]{String.valueOf(orgId)});
        int count = 0;
        if (cursor.moveToFirst()) count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /** هوشمندی عملیاتی: شمارش کالاهایی که موجودی فعلی آنها به حداقل حد هشداردهنده رسیده یا کمتر شده است */
    public int getLowStockItemsCount() {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getReadableDatabase();
        // SERVICE items are never counted, and equality counts as low: quantity 2 with min_stock 2
        // is included.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM inventory_items WHERE org_id = ? AND kind = 'GOODS' AND quantity <= min_stock", new String[]{String.valueOf(orgId)});
        int count = 0;
        if (cursor.moveToFirst()) count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public List<String> getAccountLabels() {
        int orgId = getActiveOrgId();
        List<String> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT code, name FROM accounts WHERE org_id = ? ORDER BY code ASC", new String[]{String.valueOf(orgId)});
        while (cursor.moveToNext()) {
            // Joins code and name with " — ", so the account code is the text before that
            // separator.
            items.add(cursor.getString(0) + " — " + cursor.getString(1));
        }
        cursor.close();
        return items;
    }

    /** استخراج لیست حساب‌های بانک و صندوق (کدهای 1101، 1201، 1205، 1211 و 1221) */
    public List<String> getBankAccountLabels() {
        int orgId = getActiveOrgId();
        List<String> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT code, name FROM accounts WHERE org_id = ? AND code IN ('1101','1201','1205','1211','1221') ORDER BY code ASC", new String[]{String.valueOf(orgId)});
        while (cursor.moveToNext()) {
            items.add(cursor.getString(0) + " — " + cursor.getString(1));
        }
        cursor.close();
        return items;
    }

    public List<String> getPartyNames() {
        int orgId = getActiveOrgId();
        List<String> names = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT name FROM parties WHERE org_id = ? ORDER BY id ASC", new String[]{String.valueOf(orgId)});
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        // An org with no parties gets one placeholder name instead of an empty list, so callers
        // always receive at least one entry.
        if(names.isEmpty()) names.add("مشتری عمومی");
        return names;
    }

    public List<String> getItemNames() {
        int orgId = getActiveOrgId();
        List<String> names = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT name FROM inventory_items WHERE org_id = ? ORDER BY code ASC", new String[]{String.valueOf(orgId)});
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    /**
     * Takes sale_price when isSale is true and unit_cost otherwise. A result of zero or less falls
     * back to sale_price: for the seeded service (cost 0, price 420,000), a purchase lookup
     * returns 420,000. An unknown name returns 0, and if several items share a name, the first row
     * returned is used.
     */
    public long getItemDefaultPrice(String name, boolean isSale) {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT sale_price, unit_cost FROM inventory_items WHERE org_id = ? AND name = ?", new String[]{String.valueOf(orgId), name});
        long res = 0;
        if (cursor.moveToFirst()) {
            res = isSale ? cursor.getLong(0) : cursor.getLong(1);
            if (res <= 0) res = cursor.getLong(0);
        }
        cursor.close();
        return res;
    }

    public String getAccountNameByCode(String code) {
        return getAccountNameForOrg(getReadableDatabase(), getActiveOrgId(), code);
    }

    // ==========================================================
    // کیف‌پول‌های شخصی و محاسبه خالص دارایی بر مبنای ارز پایه
    // ==========================================================
    public List<String> getWalletNames() {
        // Lists wallets for every org, since wallets are not scoped, in row-id order.
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT name FROM personal_wallets ORDER BY id ASC", null);
        while(c.moveToNext()) list.add(c.getString(0));
        c.close();
        return list;
    }

    public String getWalletCurrency(String walletName) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT currency FROM personal_wallets WHERE name = ?", new String[]{walletName});
        // An unknown wallet name reports "TOMAN" rather than null.
        String curr = c.moveToFirst() ? c.getString(0) : "TOMAN";
        c.close();
        return curr;
    }

    public long getWalletBalance(String walletName) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c1 = db.rawQuery("SELECT opening_balance FROM personal_wallets WHERE name = ?", new String[]{walletName});
        long init = c1.moveToFirst() ? c1.getLong(0) : 0L;
        c1.close();
        // Every kind other than INCOME subtracts, so an opening balance of 1,000 with INCOME 300
        // and EXPENSE 200 gives 1,100. An unknown wallet starts from 0.
        Cursor c2 = db.rawQuery("SELECT COALESCE(SUM(CASE WHEN kind='INCOME' THEN amount ELSE -amount END), 0) FROM personal_transactions WHERE wallet_name = ?", new String[]{walletName});
        long txsSum = c2.moveToFirst() ? c2.getLong(0) : 0L;
        c2.close();
        return init + txsSum;
    }

    /**
     * Each wallet's balance is recomputed by getWalletBalance, which runs two more queries, and
     * converted into the base currency before it is added. The opening_balance column read here is
     * not used, because getWalletBalance reads it again.
     */
    public long getPersonalTotalNetWorthInBase(Context c) {
        String baseCurr = I18n.getPersonalBaseCurrency(c);
        long netWorth = 0L;
        SQLiteDatabase db = getReadableDatabase();
        Cursor wCursor = db.rawQuery("SELECT name, currency, opening_balance FROM personal_wallets", null);
        while(wCursor.moveToNext()) {
            String wName = wCursor.getString(0);
            String wCurr = wCursor.getString(1);
            long wBal = getWalletBalance(wName);
            netWorth += I18n.convertCurrency(c, wBal, wCurr, baseCurr);
        }
        wCursor.close();
        return netWorth;
    }

    public long getPersonalTotalByKindInBase(Context c, String kind) {
        String baseCurr = I18n.getPersonalBaseCurrency(c);
        long total = 0L;
        SQLiteDatabase db = getReadableDatabase();
        // Rows whose category equals this one fixed string are excluded, so they still move wallet
        // balances but are left out of these totals. Each row is converted from its own currency
        // before summing.
        Cursor cursor = db.rawQuery("SELECT amount, currency FROM personal_transactions WHERE kind = ? AND category != 'انتقال بین کیف\u200cپول\u200cها'", new String[]{kind});
        while (cursor.moveToNext()) {
            long val = cursor.getLong(0);
            String curr = cursor.getString(1);
            total += I18n.convertCurrency(c, val, curr, baseCurr);
        }
        cursor.close();
        return total;
    }

    /**
     * Posts a two-line entry whose party is an empty string.
     */
    public long postDoubleEntry(String date, String kind, String summary, String debitCode, String debitName, String creditCode, String creditName, long amount) {
        return postDoubleEntryWithParty(date, kind, summary, "", debitCode, debitName, creditCode, creditName, amount);
    }

    /**
     * No balance check is needed, because both lines carry the same amount. The summary doubles as
     * each line's description. If an insert throws, endTransaction runs without
     * setTransactionSuccessful and rolls back the header and both lines.
     */
    public long postDoubleEntryWithParty(String date, String kind, String summary, String party, String dCode, String dName, String cCode, String cName, long amount) {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long no = insertEntryHeader(db, orgId, date, kind, summary);
            insertLineRaw(db, orgId, no, dCode, dName, party, amount, 0, summary);
            insertLineRaw(db, orgId, no, cCode, cName, party, 0, amount, summary);
            db.setTransactionSuccessful();
            return no;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * سطر ورودی برای ثبت سند با چندین سطر (چند بدهکار/بستانکار).
     * همهٔ سطرها در یک تراکنش ثبت می‌شوند و مجموع بدهکار باید با بستانکار برابر باشد.
     */
    public static class JournalLineInput {
        public final String accountCode, accountName, partyName, description;
        public final long debit, credit;

        /**
         * Null party and description become "", which lets postCompoundEntry call isEmpty() on the
         * description without a null check.
         */
        public JournalLineInput(String accountCode, String accountName, String partyName, long debit, long credit, String description) {
            this.accountCode = accountCode;
            this.accountName = accountName;
            this.partyName = partyName != null ? partyName : "";
            this.debit = debit;
            this.credit = credit;
            this.description = description != null ? description : "";
        }
    }

    public long postCompoundEntry(String date, String kind, String summary, java.util.List<JournalLineInput> lines) {
        // Totals are checked before the database is opened, so an unbalanced list writes nothing.
        // Lines of 504,000/0, 0/420,000 and 0/84,000 give d = c = 504,000 and pass. An all-zero
        // list (d = 0) is rejected even though it balances.
        long d = 0, c = 0;
        for (JournalLineInput part : lines) {
            d += part.debit;
            c += part.credit;
        }
        if (d <= 0 || d != c) {
            throw new IllegalArgumentException("سند تراز نیست؛ جمع بدهکار و بستانکار باید برابر باشد.");
        }
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long no = insertEntryHeader(db, orgId, date, kind, summary);
            for (JournalLineInput part : lines) {
                // Lines with neither a positive debit nor a positive credit are not written. A
                // line with an empty description takes the entry summary instead.
                if (part.debit <= 0 && part.credit <= 0) continue;
                insertLineRaw(db, orgId, no, part.accountCode, part.accountName, part.partyName, part.debit, part.credit,
                        part.description.isEmpty() ? summary : part.description);
            }
            db.setTransactionSuccessful();
            // Returns the header row id, which is the entry_no shared by every line just written.
            return no;
        } finally {
            db.endTransaction();
        }
    }
}
