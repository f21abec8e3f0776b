/*
 * Wraps the app's SQLite database for two areas: bookkeeping scoped to an organisation, and
 * personal finance. Business methods resolve the active organisation id first and filter every
 * read and write by org_id. The personal tables (transactions, category budgets, savings boxes,
 * bank loans, investments) have no org column and are read whole. Amounts are stored as long
 * integers, and cross-currency totals pass through I18n conversion into a target or personal base
 * currency. Paired changes such as a balance update plus a wallet transaction run inside one
 * SQLite transaction, and backup and restore copy the database file named by activeDbName byte for
 * byte.
 */
package online.syvero.accounting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * As a SQLiteOpenHelper it opens its connection lazily through getReadableDatabase or
 * getWritableDatabase, and close() releases it; restore depends on that close-and-reopen cycle.
 */
public class LocalAccountingDb extends SQLiteOpenHelper {
    /**
     * Used to locate the database file and passed to currency conversion where no caller context
     * is given.
     */
    private final Context appContext;
    /**
     * File name of the database this helper opens; backup and restore copy exactly this file.
     */
    private final String activeDbName;

    /**
     * Immutable snapshot of one organisation's settings; only taxRegNo is normalised.
     */
    public static final class OrgProfile {
        public final int id;
        public final String code;
        public final String name;
        public final String countryCode;
        public final String baseCurrency;
        public final String calendarType;
        public final int defaultVatRate;
        public final String taxRegNo;

        public OrgProfile(int id, String code, String name, String countryCode, String baseCurrency,
                          String calendarType, int defaultVatRate, String taxRegNo) {
            this.id = id;
            this.code = code;
            this.name = name;
            this.countryCode = countryCode;
            this.baseCurrency = baseCurrency;
            this.calendarType = calendarType;
            this.defaultVatRate = defaultVatRate;
            // A null tax registration number becomes an empty string, so readers never have to
            // null-check it.
            this.taxRegNo = taxRegNo != null ? taxRegNo : "";
        }
    }

    /**
     * Inserts the asset under the active organisation with accumulated depreciation reset to 0;
     * with CONFLICT_REPLACE, a row that hits a unique constraint is replaced outright, including
     * its accumulated depreciation.
     */
    public void addFixedAsset(String code, String name, long cost, long salvage, int lifeMonths) {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getWritableDatabase();
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("org_id", orgId);
        cv.put("code", code);
        cv.put("name", name);
        cv.put("cost", cost);
        cv.put("salvage", salvage);
        // Clamping the life to at least one month keeps the monthly division in
        // postDepreciationRun away from zero for assets added here.
        cv.put("life_months", Math.max(1, lifeMonths));
        cv.put("accumulated_dep", 0L);
        db.insertWithOnConflict("fixed_assets", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Books one month of straight-line depreciation per call for every asset of the active
     * organisation and returns the total booked. Example: cost 1,200,000, salvage 200,000 and life
     * 10 give monthly 100,000, and the eleventh call books nothing. With maxDep 1,000 and life 3,
     * monthly is 333; after three runs the accumulated value is 999, and 999 + 333 exceeds 1,000,
     * so the last unit is never booked.
     */
    public long postDepreciationRun() {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getWritableDatabase();
        long totalDep = 0L;
        Cursor c = db.rawQuery("SELECT code, cost, salvage, life_months, accumulated_dep FROM fixed_assets WHERE org_id = ?",
                new String[] { String.valueOf(orgId) });
        while (c.moveToNext()) {
            String code = c.getString(0);
            long cost = c.getLong(1);
            long salvage = c.getLong(2);
            int lifeMonths = c.getInt(3);
            long accDep = c.getLong(4);

            // Salvage above cost clamps to zero, giving monthly 0, so such an asset is skipped.
            long maxDep = Math.max(0, cost - salvage);
            long monthly = lifeMonths > 0 ? maxDep / lifeMonths : 0L;
            // A step is taken only when the whole month fits under the depreciable maximum;
            // partial final months are never posted.
            if (monthly > 0 && (accDep + monthly) <= maxDep) {
                totalDep += monthly;
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put("accumulated_dep", accDep + monthly);
                db.update("fixed_assets", cv, "org_id = ? AND code = ?",
                        new String[] { String.valueOf(orgId), code });
            }
        }
        c.close();

        // All assets are combined into one journal entry between accounts 6301 and 1891, dated
        // today, and posted only when something was depreciated.
        if (totalDep > 0) {
            postDoubleEntry(PersianUtils.todayIso(), "DEPRECIATION",
                    "ثبت استهلاک خط مستقیم دارایی‌های ثابت دوره جاری",
                    "6301", getAccountNameByCode("6301"), "1891", getAccountNameByCode("1891"), totalDep);
        }
        return totalDep;
    }

    /**
     * Produces a copy of the live database file in the export directory and returns it.
     */
    public File createDatabaseBackupFile() throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        // The full WAL checkpoint moves committed pages into the main file before the raw copy;
        // without it, recent changes still held in the write-ahead log would be missing from the
        // backup.
        db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).close();

        File dbFile = appContext.getDatabasePath(activeDbName);
        File dir = SyveroFileProvider.getExportDir(appContext);
        // The name carries only today's date, so a second backup on the same day overwrites the
        // first.
        File out = new File(dir,
                "SyveroAccounting-Backup-" +
                        PersianUtils.todayIso() +
                        ".vazinbak");
        copyFile(dbFile, out);
        return out;
    }

    /**
     * Validates the candidate file, then overwrites the live database with it and reopens.
     */
    public void restoreDatabaseFromBackup(File backupFile) throws Exception {
        // Null, missing, or shorter-than-4096-byte files are rejected before any attempt to open
        // them.
        if (backupFile == null || !backupFile.exists() || backupFile.length() < 4096) {
            throw new IllegalArgumentException("فایل پشتیبان معتبر نیست.");
        }
        // The candidate is opened separately and read-only, so a bad file never touches the live
        // connection.
        SQLiteDatabase check = SQLiteDatabase
                .openDatabase(backupFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        boolean integrityOk;
        Cursor c = check.rawQuery("PRAGMA integrity_check", null);
        try {
            // integrity_check returns a single "ok" row for a healthy file and rows describing
            // problems otherwise, so only the first row needs checking.
            integrityOk = c.moveToFirst() && "ok".equalsIgnoreCase(c.getString(0));
        } finally {
            c.close();
            check.close();
        }
        if (!integrityOk)
            throw new IllegalArgumentException("ساختار فایل دیتابیس آسیب دیده است.");

        // The helper's connection is closed before the file is overwritten so it does not keep
        // using the old file; getWritableDatabase afterwards opens the restored copy.
        close();
        File dbFile = appContext.getDatabasePath(activeDbName);
        copyFile(backupFile, dbFile);
        getWritableDatabase();
    }

    /**
     * Mutable result of computeChequeRasGiri; weightedDays is signed, with negative values meaning
     * the weighted due date lies in the past.
     */
    public static final class ChequeRasStats {
        public long totalAmount;
        public int count;
        public int overdueCount;
        public int weightedDays;
        public String rasDateIso;
    }

    /**
     * Computes the amount-weighted average due date of open cheques, optionally for one kind (null
     * or empty means all kinds). Example: 1,000 due in 10 days and 3,000 due 2 days ago give
     * weightedSum 10,000 − 6,000 = 4,000 over a total of 4,000, so weightedDays is 1, rasDateIso
     * is tomorrow and overdueCount is 1.
     */
    public ChequeRasStats computeChequeRasGiri(String kind) {
        int orgId = getActiveOrgId();
        ChequeRasStats st = new ChequeRasStats();
        st.rasDateIso = PersianUtils.todayIso();
        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT due_date, amount FROM cheques WHERE org_id = ? AND status IN ('IN_PROGRESS','IN_HAND','IN_BANK')";
        String[] args;
        if (kind != null && !kind.isEmpty()) {
            sql += " AND kind = ?";
            args = new String[] { String.valueOf(orgId), kind };
        } else {
            args = new String[] { String.valueOf(orgId) };
        }

        Cursor c = db.rawQuery(sql, args);
        long todayDay = isoToEpochDay(PersianUtils.todayIso());
        double weightedSum = 0.0;

        while (c.moveToNext()) {
            String due = c.getString(0);
            long amt = c.getLong(1);
            // Zero or negative amounts are skipped entirely, so they affect neither count, total
            // nor weighting.
            if (amt <= 0)
                continue;
            long dueDay = isoToEpochDay(due);
            long daysDiff = dueDay - todayDay;

            st.count++;
            st.totalAmount += amt;
            if (daysDiff < 0)
                st.overdueCount++;

            weightedSum += (double) amt * daysDiff;
        }
        c.close();

        // With no qualifying cheques, weightedDays stays 0 and rasDateIso stays today.
        if (st.totalAmount > 0) {
            st.weightedDays = (int) Math.round(weightedSum / st.totalAmount);
            st.rasDateIso = PersianUtils.plusDaysIso(st.weightedDays);
        }
        return st;
    }

    /**
     * Parses the first ten characters as a UTC yyyy-MM-dd date into a day count since the epoch;
     * null, short or unparsable input falls back to the current UTC day, so such cheques count as
     * due today.
     */
    private static long isoToEpochDay(String iso) {
        try {
            if (iso == null || iso.length() < 10)
                return System.currentTimeMillis() / 86_400_000L;
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return sdf.parse(iso.substring(0, 10)).getTime() / 86_400_000L;
        } catch (Exception e) {
            return System.currentTimeMillis() / 86_400_000L;
        }
    }

    /**
     * Returns -1 when no invoice has this number, returns the same number unchanged when the
     * invoice is not a PROFORMA, and otherwise deletes it and returns whatever postProInvoice
     * yields for a new SALES invoice dated today. Only whether the tax amount was positive is
     * carried over, not the amount itself, while the stored tax number is passed on.
     */
    public long convertProformaToSalesInvoice(long proformaId, boolean reportToMoadian, String taxReferenceNo) {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getWritableDatabase();

        String kind = "", party = "", item = "", taxNo = "";
        int qty = 1;
        long price = 0, disc = 0, tax = 0;

        Cursor c = db.rawQuery(
                "SELECT kind, party_name, item_name, quantity, unit_price, discount_amount, tax_amount, moadian_tax_no FROM invoices WHERE org_id = ? AND invoice_no = ?",
                new String[] { String.valueOf(orgId), String.valueOf(proformaId) });
        if (c.moveToFirst()) {
            kind = c.getString(0);
            party = c.getString(1);
            item = c.getString(2);
            qty = c.getInt(3);
            price = c.getLong(4);
            disc = c.getLong(5);
            tax = c.getLong(6);
            taxNo = c.getString(7);
        } else {
            c.close();
            return -1;
        }
        c.close();

        if (!"PROFORMA".equals(kind))
            return proformaId;

        db.delete("invoices", "org_id = ? AND invoice_no = ?",
                new String[] { String.valueOf(orgId), String.valueOf(proformaId) });

        return postProInvoice(PersianUtils.todayIso(), "SALES", party, item, qty, price, disc, tax > 0, reportToMoadian,
                taxReferenceNo, taxNo);
    }

    /**
     * The currency is taken from the wallet rather than the caller, and the project tag loses
     * every '#' and surrounding spaces, so " #trip " is stored as "trip".
     */
    public void addPersonalTxWithTag(String date, String kind, String walletName, String category, long amount,
            String projectTag, String note) {
        String curr = getWalletCurrency(walletName);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("date", date);
        cv.put("kind", kind);
        cv.put("wallet_name", walletName);
        cv.put("category", category);
        cv.put("amount", amount);
        cv.put("currency", curr);
        cv.put("project_tag", projectTag == null ? "" : projectTag.replace("#", "").trim());
        cv.put("note", note == null ? "" : note);
        db.insert("personal_transactions", null, cv);
    }

    /**
     * Relies on CONFLICT_REPLACE to overwrite an existing budget row that collides on a unique
     * constraint instead of adding a duplicate.
     */
    public void upsertCategoryBudget(String category, long monthlyLimit, String currency) {
        SQLiteDatabase db = getWritableDatabase();
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("category", category);
        cv.put("monthly_limit", monthlyLimit);
        cv.put("currency", currency);
        db.insertWithOnConflict("personal_category_budgets", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteCategoryBudget(int id) {
        getWritableDatabase().delete("personal_category_budgets", "id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Sums expenses dated on or after 30 days ago whose category matches, each converted to
     * targetCurr. The match ignores case only for full equality; otherwise either string
     * containing the other counts, so target "Food" also matches "Fast Food". An empty target is
     * contained in every string, so all expenses are summed.
     */
    public long getCategorySpentRecent30Days(android.content.Context ctx, String category, String targetCurr) {
        String start = PersianUtils.plusDaysIso(-30);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT category, amount, currency FROM personal_transactions WHERE kind = 'EXPENSE' AND date >= ?",
                new String[] { start });
        long sum = 0;
        String target = category == null ? "" : category.trim();
        while (c.moveToNext()) {
            String txCat = c.getString(0);
            if (txCat != null
                    && (txCat.equalsIgnoreCase(target) || txCat.contains(target) || target.contains(txCat))) {
                long amt = c.getLong(1);
                String currency = c.getString(2);
                sum += online.syvero.accounting.I18n.convertCurrency(ctx, amt, currency, targetCurr);
            }
        }
        c.close();
        return sum;
    }

    /**
     * A blank target date is stored as empty, and a null or empty colour falls back to the default
     * hex value; saved_amount always starts at 0.
     */
    public void addPersonalSavingsBox(String name, long target, String curr, String targetDate, String hex) {
        SQLiteDatabase db = getWritableDatabase();
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("name", name);
        cv.put("target_amount", target);
        cv.put("saved_amount", 0L);
        cv.put("currency", curr);
        cv.put("target_date", targetDate == null ? "" : targetDate);
        cv.put("color_hex", hex == null || hex.isEmpty() ? "#10B981" : hex);
        db.insertWithOnConflict("personal_savings_boxes", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // The amount is given in the box's currency; the wallet transaction gets it converted to the wallet's currency.
    public void moveSavingsBoxFunds(int id, String walletName, long amountInBoxCurr, boolean isDeposit) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery(
                "SELECT name, saved_amount, currency FROM personal_savings_boxes WHERE id = ?",
                new String[] { String.valueOf(id) });
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        String name = c.getString(0);
        long currentSaved = c.getLong(1);
        String boxCurr = c.getString(2);
        c.close();

        String wCurr = getWalletCurrency(walletName);
        long amountInWalletCurr = online.syvero.accounting.I18n.convertCurrency(appContext, amountInBoxCurr, boxCurr, wCurr);

        // Withdrawals clamp the box balance at zero rather than letting it go negative; for
        // example, saved 500 minus 800 stores 0.
        long newSaved = isDeposit ? (currentSaved + amountInBoxCurr) : Math.max(0L, currentSaved - amountInBoxCurr);

        // The box update and the wallet transaction commit together; if the insert throws,
        // endTransaction runs without the success flag and the balance change is rolled back.
        db.beginTransaction();
        try {
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put("saved_amount", newSaved);
            db.update("personal_savings_boxes", cv, "id = ?", new String[] { String.valueOf(id) });

            // A deposit leaves the wallet as an EXPENSE and a withdrawal returns as INCOME, with
            // the box name as the note.
            insertPersonalTxRaw(db, PersianUtils.todayIso(), isDeposit ? "EXPENSE" : "INCOME", walletName,
                    isDeposit ? "واریز به باکس پس‌انداز" : "برداشت از باکس پس‌انداز", amountInWalletCurr, wCurr,
                    name);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deletePersonalSavingsBox(int id) {
        getWritableDatabase().delete("personal_savings_boxes", "id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Converts each box's saved amount from its own currency into the personal base currency, then
     * adds them.
     */
    public long getPersonalTotalSavingsBoxesInBase(android.content.Context ctx) {
        String base = online.syvero.accounting.I18n.getPersonalBaseCurrency(ctx);
        long total = 0L;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT saved_amount, currency FROM personal_savings_boxes", null);
        while (c.moveToNext()) {
            total += online.syvero.accounting.I18n.convertCurrency(ctx, c.getLong(0), c.getString(1), base);
        }
        c.close();
        return total;
    }

    /**
     * Installments are at least 1, and paid installments are clamped into 0..total. A payback
     * below the principal is raised to the principal. Example: a payback of 1,000,000 over 12
     * installments gives round(83,333.3) = 83,333 per installment, and the installment amount is
     * never below 1.
     */
    public void addPersonalBankLoan(String title, String bankName, long totalAmount, long totalPayback,
            int totalInstallments, int paidInstallments, String currency, String dueDate, String walletName) {
        int tInstallments = Math.max(1, totalInstallments);
        int pInstallments = Math.max(0, Math.min(tInstallments, paidInstallments));
        long tPayback = Math.max(totalAmount, totalPayback);
        long qst = Math.max(1L, Math.round((double) tPayback / tInstallments));
        SQLiteDatabase db = getWritableDatabase();
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("title", title);
        cv.put("bank_name", bankName == null ? "" : bankName);
        cv.put("principal_amount", totalAmount);
        cv.put("total_payback", tPayback);
        cv.put("installment_amount", qst);
        cv.put("total_installments", tInstallments);
        cv.put("paid_installments", pInstallments);
        cv.put("currency", currency);
        cv.put("next_due_date", dueDate);
        cv.put("wallet_name", walletName != null ? walletName : "");
        db.insert("personal_bank_loans", null, cv);
    }

    /**
     * Returns false when the loan is missing or already fully paid. Otherwise it records one
     * installment as a wallet EXPENSE in the wallet's currency, with a note built from the title,
     * the bank in parentheses when non-empty, and the installment number out of the total. It then
     * bumps the paid count and sets the next due date 30 days from today, not from the previous
     * due date.
     */
    public boolean payNextLoanInstallment(int id, String walletName) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery(
                "SELECT title, bank_name, installment_amount, total_installments, paid_installments, currency, next_due_date FROM personal_bank_loans WHERE id = ?",
                new String[] { String.valueOf(id) });
        if (!c.moveToFirst()) {
            c.close();
            return false;
        }
        String title = c.getString(0);
        String bank = c.getString(1);
        long qst = c.getLong(2);
        int total = c.getInt(3);
        int paid = c.getInt(4);
        String curr = c.getString(5);
        c.close();

        if (paid >= total)
            return false;

        String wCurr = getWalletCurrency(walletName);
        long amtInWCurr = online.syvero.accounting.I18n.convertCurrency(appContext, qst, curr, wCurr);

        db.beginTransaction();
        try {
            insertPersonalTxRaw(db, PersianUtils.todayIso(), "EXPENSE", walletName, "اقساط و تسهیلات بانکی", amtInWCurr,
                    wCurr, title + (bank.isEmpty() ? "" : " (" + bank + ")") + " — قسط " + (paid + 1) + " از " + total);

            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put("paid_installments", paid + 1);
            cv.put("next_due_date", PersianUtils.plusDaysIso(30));
            db.update("personal_bank_loans", cv, "id = ?", new String[] { String.valueOf(id) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public void deletePersonalBankLoan(int id) {
        getWritableDatabase().delete("personal_bank_loans", "id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Each loan's remaining balance is installment_amount times the unpaid count, so rounding in
     * the installment can make it differ slightly from the stored total payback.
     */
    public long getPersonalRemainingLoansInBase(android.content.Context ctx) {
        String base = online.syvero.accounting.I18n.getPersonalBaseCurrency(ctx);
        long remaining = 0L;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT installment_amount, total_installments, paid_installments, currency FROM personal_bank_loans",
                null);
        while (c.moveToNext()) {
            long qst = c.getLong(0);
            int rem = Math.max(0, c.getInt(1) - c.getInt(2));
            if (rem > 0) {
                remaining += online.syvero.accounting.I18n.convertCurrency(ctx, qst * rem, c.getString(3), base);
            }
        }
        c.close();
        return remaining;
    }

    /**
     * Prices each holding with its rate to TOMAN and rounds per asset, then converts the combined
     * TOMAN sum once into the personal base currency.
     */
    public long getPersonalTotalInvestmentsInBase(android.content.Context ctx) {
        String base = online.syvero.accounting.I18n.getPersonalBaseCurrency(ctx);
        long totalToman = 0L;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT asset, qty FROM personal_investments", null);
        while (c.moveToNext()) {
            String asset = c.getString(0);
            double qty = c.getDouble(1);
            double rate = online.syvero.accounting.I18n.getRateToToman(ctx, asset);
            totalToman += Math.round(qty * rate);
        }
        c.close();
        return online.syvero.accounting.I18n.convertCurrency(ctx, totalToman, "TOMAN", base);
    }

    /**
     * Value holder for one journal line; a null party or description becomes an empty string,
     * while the account fields are kept as given.
     */
    public static class JournalLineInput {
        public final String accountCode;
        public final String accountName;
        public final String partyName;
        public final long debit;
        public final long credit;
        public final String description;

        public JournalLineInput(String accountCode, String accountName, String partyName, long debit, long credit, String description) {
            this.accountCode = accountCode;
            this.accountName = accountName;
            this.partyName = partyName == null ? "" : partyName;
            this.debit = debit;
            this.credit = credit;
            this.description = description == null ? "" : description;
        }
    }

    /**
     * Copies bytes in 8 KB chunks until read returns -1 at end of file; opening the output stream
     * truncates any existing destination.
     */
    private static void copyFile(File from, File to) throws Exception {
        FileInputStream in = new FileInputStream(from);
        FileOutputStream out = new FileOutputStream(to);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        out.flush();
        out.close();
        in.close();
    }
}
