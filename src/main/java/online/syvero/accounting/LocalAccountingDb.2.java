/*
 * Keeps organizations (companies) in a local SQLite database and tracks which one is active.
 * Organizations come from two paths: createOrganization inserts one locally and seeds its
 * accounts, parties, two sample items and an optional opening entry in a single transaction, while
 * syncCloudSnapshot merges a cloud JSON snapshot in which each book becomes one organization row
 * matched by its cloud_key. The active organization id is stored in shared preferences, not in the
 * database. getActiveOrgId checks that id against the table and falls back to the lowest id, and
 * getActiveOrg and updateActiveOrgSettings both act on the id it resolves.
 */
package online.syvero.accounting;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalAccountingDb extends SQLiteOpenHelper {
    /**
     * Used to reach shared preferences for the active id and to localize the placeholder
     * organization name.
     */
    private final Context appContext;

    /**
     * Read-only snapshot of one organizations row; a null taxRegNo is stored as an empty string,
     * so readers never see null there.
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

        public OrgProfile(int id, String code, String name, String countryCode, String baseCurrency, String calendarType, int defaultVatRate, String taxRegNo) {
            this.id = id;
            this.code = code;
            this.name = name;
            this.countryCode = countryCode;
            this.baseCurrency = baseCurrency;
            this.calendarType = calendarType;
            this.defaultVatRate = defaultVatRate;
            this.taxRegNo = null == taxRegNo ? "" : taxRegNo;
        }
    }

    /**
     * The table name is concatenated into the SQL because a bound parameter cannot name a table,
     * so only literal table names belong here. Returns true when the count is zero and also when
     * the cursor yields no row.
     */
    private boolean isTableEmpty(SQLiteDatabase database, String tableName) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
        long count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getLong(0);
        }
        cursor.close();
        return count == 0;
    }

    /**
     * Matches any row with this id, active or not, unlike hasAnyOrganization.
     */
    private boolean orgExists(SQLiteDatabase database, int orgId) {
        Cursor cursor = database.rawQuery("SELECT id FROM organizations WHERE id = ?", new String[]{String.valueOf(orgId)});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    private boolean hasEntriesForOrg(SQLiteDatabase database, int orgId) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM journal_entries WHERE org_id = ?", new String[]{String.valueOf(orgId)});
        long count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getLong(0);
        }
        cursor.close();
        return count > 0;
    }

    /**
     * A non-positive id leaves the id column unset so SQLite assigns one. With CONFLICT_IGNORE a
     * row that clashes with an existing id or unique value is skipped without error, and the
     * discarded return value means the caller cannot tell. The row is always marked active.
     */
    private void insertOrgRaw(SQLiteDatabase database, int id, String code, String name, String countryCode, String baseCurrency, String calendarType, int defaultVatRate, String taxRegNo) {
        ContentValues values = new ContentValues();
        if (id > 0) {
            values.put("id", id);
        }
        values.put("code", code);
        values.put("name", name);
        values.put("country_code", countryCode);
        values.put("base_currency", baseCurrency);
        values.put("calendar_type", calendarType);
        values.put("default_vat_rate", defaultVatRate);
        values.put("tax_reg_no", null == taxRegNo ? "" : taxRegNo);
        values.put("is_active", 1);
        database.insertWithOnConflict("organizations", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Counts only active rows, so a table holding only inactive organizations reports false.
     */
    public boolean hasAnyOrganization() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT id FROM organizations WHERE is_active = 1 LIMIT 1", null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * A null snapshot writes nothing and just returns the current number of active organizations.
     * The column and table setup runs before the transaction, so it stays in place even if the
     * merge rolls back. Each row is inserted or updated by its cloud key, and the returned value
     * is the active-organization count after the merge.
     */
    public int syncCloudSnapshot(JSONArray organizations) {
        if (organizations == null) return getOrganizations().size();
        SQLiteDatabase db = this.getWritableDatabase();
        ensureColumn(db, "organizations", "cloud_key", "TEXT NOT NULL DEFAULT ''");
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_investments (id INTEGER PRIMARY KEY AUTOINCREMENT,asset TEXT NOT NULL,qty REAL NOT NULL,avg_buy_toman INTEGER NOT NULL,note TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_split_expenses (id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT NOT NULL,total_amount INTEGER NOT NULL,currency TEXT NOT NULL,members_csv TEXT NOT NULL,settled INTEGER NOT NULL DEFAULT 0)");
        db.beginTransaction();
        try {
            for (int index = 0; index < organizations.length(); index++) {
                JSONObject organization = organizations.optJSONObject(index);
                if (organization == null) continue;
                String parentId = organization.optString("id", "");
                String parentName = organization.optString("name", "Organization");
                JSONArray books = organization.optJSONArray("books");
                // An organization without books becomes a single row keyed by its bare id with
                // fixed IR, IRR, JALALI and 9 values; one with an empty id is skipped altogether.
                if (books == null || books.length() == 0) {
                    if (!parentId.isEmpty()) upsertCloudCompanyBook(db, parentId, parentName, "IR", "IRR", "JALALI", 9);
                    continue;
                }
                for (int bookIndex = 0; bookIndex < books.length(); bookIndex++) {
                    JSONObject book = books.optJSONObject(bookIndex);
                    if (book == null) continue;
                    String bookId = book.optString("id", "");
                    String label = book.optString("name", parentName);
                    String country = book.optString("country_code", "IR").toUpperCase(Locale.US);
                    String currency = book.optString("currency", "IRR").toUpperCase(Locale.US);
                    // The calendar default depends on the country: a book with country "de" and no
                    // calendar_system becomes DE with GREGORIAN, while IR gets JALALI.
                    String calendar = book.optString("calendar_system", "IR".equals(country) ? "JALALI" : "GREGORIAN").toUpperCase(Locale.US);
                    // VAT comes from the country preset, not from the book JSON, and
                    // upsertCloudCompanyBook uses it only when inserting a new row.
                    int vat = I18n.presetForCountry(country).defaultVatRate;
                    // With several books the name joins parent and book, e.g. parent "Shop" with
                    // books "Main" and "Branch" gives "Shop · Main"; a single book keeps only the
                    // parent name.
                    String name = books.length() > 1 ? parentName + " · " + label : parentName;
                    // The key joins parent and book ids, e.g. "7:3"; an empty book id still yields
                    // "7:".
                    upsertCloudCompanyBook(db, parentId + ":" + bookId, name, country, currency, calendar, vat);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return getOrganizations().size();
    }

    /**
     * An existing row found by cloud_key gets only its name, country, currency and calendar
     * updated; its code, VAT, tax number and active flag are left alone. Only newly inserted rows
     * go through ensureCoreAccountsForOrg.
     */
    private void upsertCloudCompanyBook(SQLiteDatabase db, String cloudKey, String name, String country, String currency, String calendar, int vat) {
        Cursor cursor = db.rawQuery("SELECT id FROM organizations WHERE cloud_key = ? LIMIT 1", new String[]{cloudKey});
        if (cursor.moveToFirst()) {
            int orgId = cursor.getInt(0);
            cursor.close();
            ContentValues v = new ContentValues();
            v.put("name", name);
            v.put("country_code", country);
            v.put("base_currency", currency);
            v.put("calendar_type", calendar);
            db.update("organizations", v, "id = ?", new String[]{String.valueOf(orgId)});
            return;
        }
        cursor.close();
        ContentValues v = new ContentValues();
        // hashCode % 10000 lies in -9999..9999 and Math.abs maps it to 0..9999, so a key hashing
        // to -123456 gets the code suffix 3456.
        v.put("code", "CLD-" + country + "-" + Math.abs(cloudKey.hashCode() % 10000));
        v.put("name", name);
        v.put("country_code", country);
        v.put("base_currency", currency);
        v.put("calendar_type", calendar);
        v.put("default_vat_rate", vat);
        v.put("tax_reg_no", "");
        v.put("is_active", 1);
        v.put("cloud_key", cloudKey);
        int createdId = (int) db.insert("organizations", null, v);
        ensureCoreAccountsForOrg(db, createdId, country, currency, vat);
    }

    /**
     * An unset preference defaults to 1. The check uses orgExists, which ignores is_active, so a
     * saved inactive organization is still returned.
     */
    public int getActiveOrgId() {
        SharedPreferences prefs = UiKit.prefs(this.appContext);
        int saved = prefs.getInt("active_org_id", 1);
        // verify existing
        SQLiteDatabase db = this.getReadableDatabase();
        if (orgExists(db, saved)) {
            return saved;
        }
        // fallback to the first organization
        int orgId = 1;
        // The fallback takes the lowest id whether or not it is active; with an empty table orgId
        // stays 1.
        Cursor cursor = db.rawQuery("SELECT id FROM organizations ORDER BY id ASC LIMIT 1", null);
        if (cursor.moveToFirst()) {
            orgId = cursor.getInt(0);
        }
        cursor.close();
        // persist fallback
        UiKit.prefs(this.appContext).edit().putInt("active_org_id", orgId).apply();
        return orgId;
    }

    public void setActiveOrgId(int orgId) {
        SharedPreferences prefs = UiKit.prefs(this.appContext);
        prefs.edit().putInt("active_org_id", orgId).apply();
    }

    /**
     * When the resolved id has no row, a placeholder with id 0 and code NONE is returned instead
     * of null. Its country settings come from the RU preset if the UI language is "ru", otherwise
     * from IR.
     */
    public OrgProfile getActiveOrg() {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, code, name, country_code, base_currency, calendar_type, default_vat_rate, tax_reg_no FROM organizations WHERE id = ?", new String[]{String.valueOf(orgId)});
        OrgProfile profile;
        if (cursor.moveToFirst()) {
            profile = new OrgProfile(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getString(7));
        } else {
            boolean ru = "ru".equals(I18n.activeLang(this.appContext));
            I18n.CountryPreset preset = I18n.presetForCountry(ru ? "RU" : "IR");
            String defaultName = I18n.tr(this.appContext, 
                    "بدون شرکت ثبت‌شده",
                    "No Company Registered",
                    "لا توجد شركة مسجلة",
                    "Нет зарегистрированных компаний");
            profile = new OrgProfile(0, "NONE", defaultName, preset.code, preset.defaultCurrency, preset.calendarType, preset.defaultVatRate, "");
        }
        cursor.close();
        return profile;
    }

    /**
     * Only active organizations are returned, in ascending id order; the result may be empty but
     * is never null.
     */
    public List<OrgProfile> getOrganizations() {
        List<OrgProfile> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, code, name, country_code, base_currency, calendar_type, default_vat_rate, tax_reg_no FROM organizations WHERE is_active = 1 ORDER BY id ASC", null);
        while (cursor.moveToNext()) {
            list.add(new OrgProfile(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getString(7)));
        }
        cursor.close();
        return list;
    }

    /**
     * Empty or null country, currency and calendar fall back to IR, IRR and JALALI, and VAT is
     * clamped to 0..35, so 40 becomes 35 and -5 becomes 0. name must be non-null because it is
     * trimmed directly.
     */
    public int createOrganization(String name, String countryCode, String baseCurrency, String calendarType, int defaultVatRate, String taxRegNo, long initialCapitalAmount) {
        SQLiteDatabase db = this.getWritableDatabase();
        String safeCountry = null == countryCode || countryCode.isEmpty() ? "IR" : countryCode.toUpperCase(Locale.US);
        String safeCurrency = null == baseCurrency || baseCurrency.isEmpty() ? "IRR" : baseCurrency.toUpperCase(Locale.US);
        String safeCalendar = null == calendarType || calendarType.isEmpty() ? "JALALI" : calendarType.toUpperCase(Locale.US);
        int safeVat = Math.max(0, Math.min(35, defaultVatRate));

        db.beginTransaction();
        int newId;
        try {
            ContentValues values = new ContentValues();
            // The code suffix is the last four digits of the current millisecond time, e.g. a time
            // ending in 12345 gives "ORG-IR-2345".
            values.put("code", "ORG-" + safeCountry + "-" + (System.currentTimeMillis() % 10000));
            values.put("name", name.trim());
            values.put("country_code", safeCountry);
            values.put("base_currency", safeCurrency);
            values.put("calendar_type", safeCalendar);
            values.put("default_vat_rate", safeVat);
            values.put("tax_reg_no", null == taxRegNo ? "" : taxRegNo.trim());
            values.put("is_active", 1);
            newId = (int) db.insert("organizations", null, values);

            // Both seeding calls run inside the same transaction and use the new row id, so a
            // failure rolls back the organization as well.
            ensureCoreAccountsForOrg(db, newId, safeCountry, safeCurrency, safeVat);
            ensureDefaultPartiesForOrg(db, newId, safeCountry);

            // Seed sample inventory items
            long d1 = "IRR".equals(safeCurrency) ? 120000000 : ("TOMAN".equals(safeCurrency) ? 12000000 : ("RUB".equals(safeCurrency) ? 85000 : 1200));
            insertItemRaw(db, newId, "SRV-01", "IR".equals(safeCountry) ? "خدمات مشاوره و نرم‌افزار سازمانی" : "Enterprise Cloud & Consulting Subscription", "SERVICE", "IR".equals(safeCountry) ? "سرویس" : "Unit", 1, 0, 0, d1);
            // Passes Math.round(d1 * 0.7) alongside the sample price d1, e.g. 1200 gives 840 and
            // the IRR price gives 84,000,000.
            insertItemRaw(db, newId, "GDS-01", "IR".equals(safeCountry) ? "تجهیزات شبکه و سخت‌افزار تجاری" : "Commercial Server & Network Appliance", "GOODS", "IR".equals(safeCountry) ? "عدد" : "Pcs", 10, 2, Math.round(d1 * 0.7), d1);

            // Seed opening entry
            if (initialCapitalAmount > 0) {
                String todayDate = PersianUtils.todayIso();
                String openingMemo = "IR".equals(safeCountry) ? "سند افتتاحیه سرمایه اولیه — " + name.trim() : "Opening Capital Entry — " + name.trim() + " (" + safeCurrency + ")";
                // Account names are looked up for the new organization after the core-account step
                // above. The two lines carry the same amount in opposite columns, so the opening
                // entry balances.
                long entryId = insertEntryHeader(db, newId, todayDate, "OPENING_BALANCE", openingMemo);
                String bankName = getAccountNameForOrg(db, newId, "1201");
                String capName = getAccountNameForOrg(db, newId, "3101");
                insertLineRaw(db, newId, entryId, "1201", bankName, "", initialCapitalAmount, 0, openingMemo);
                insertLineRaw(db, newId, entryId, "3101", capName, "", 0, initialCapitalAmount, openingMemo);
            }
            db.setTransactionSuccessful();
            // The preference is written only after the database work succeeds, but it is saved
            // independently and does not wait for the transaction to end.
            setActiveOrgId(newId);
        } finally {
            db.endTransaction();
        }
        return newId;
    }

    /**
     * Blank name, currency or calendar leave those columns unchanged; a null taxRegNo keeps the
     * stored value while an empty one clears it. VAT is always written, clamped to 0..35, and the
     * country cannot be changed here.
     */
    public void updateActiveOrgSettings(String name, String baseCurrency, String calendarType, int defaultVatRate, String taxRegNo) {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (null != name && !name.trim().isEmpty()) values.put("name", name.trim());
        if (null != baseCurrency && !baseCurrency.isEmpty()) values.put("base_currency", baseCurrency.toUpperCase(Locale.US));
        if (null != calendarType && !calendarType.isEmpty()) values.put("calendar_type", calendarType.toUpperCase(Locale.US));
        values.put("default_vat_rate", Math.max(0, Math.min(35, defaultVatRate)));
        if (null != taxRegNo) values.put("tax_reg_no", taxRegNo.trim());
        db.update("organizations", values, "id = ?", new String[]{String.valueOf(orgId)});
    }

}
