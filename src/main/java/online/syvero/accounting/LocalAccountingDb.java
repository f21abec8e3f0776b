package online.syvero.accounting;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocalAccountingDb extends SQLiteOpenHelper {
    public static final String DB_NAME = "syvero_native_accounting.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, which reruns the
     * whole schema routine, so every step in it must tolerate a database that is already current.
     */
    private static final int DB_VERSION = 10;

    private final Context appContext;

    public LocalAccountingDb(Context context) {
        // The file name comes from getUserScopedDbName, not DB_NAME, so each distinct name it
        // returns opens its own database file with its own schema.
        this(context, SyveroIdAuthManager.getUserScopedDbName(context));
    }

    private LocalAccountingDb(Context context, String activeDbName) {
        super(context, activeDbName, null, DB_VERSION);
        // The application context is kept because the default-wallet step reads the base currency
        // and translated labels through I18n during onCreate and onUpgrade.
        this.appContext = context.getApplicationContext();
        this.activeDbName = activeDbName;
    }

    private final String activeDbName;

    @Override
    public void onCreate(SQLiteDatabase db) { createOrMigrateSchema(db, true); }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { createOrMigrateSchema(db, false); }

    /**
     * Every block checks the existing state before acting, so an empty file, a file in an older
     * layout and an up-to-date file all end with the same tables. SQLiteOpenHelper runs onCreate
     * and onUpgrade inside a transaction, so an uncaught exception here rolls back every step.
     */
    private void createOrMigrateSchema(SQLiteDatabase db, boolean createAll) {
        /* organizations */
        db.execSQL("CREATE TABLE IF NOT EXISTS organizations (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "code TEXT NOT NULL," +
                "name TEXT NOT NULL," +
                "country_code TEXT NOT NULL DEFAULT 'IR'," +
                "base_currency TEXT NOT NULL DEFAULT 'IRR'," +
                "calendar_type TEXT NOT NULL DEFAULT 'JALALI'," +
                "default_vat_rate INTEGER NOT NULL DEFAULT 9," +
                "tax_reg_no TEXT NOT NULL DEFAULT ''," +
                "is_active INTEGER NOT NULL DEFAULT 1" +
                ")");

        /* جدول‌های قدیمی بدون org_id با ستون org_id بازسازی می‌شوند. */
        if (!tableExists(db, "accounts") || hasColumn(db, "accounts", "org_id")) {
            // Reached when accounts is absent or already has org_id. In the second case IF NOT
            // EXISTS turns this into a no-op.
            db.execSQL("CREATE TABLE IF NOT EXISTS accounts (" +
                    "org_id INTEGER NOT NULL DEFAULT 1," +
                    "code TEXT NOT NULL," +
                    "name TEXT NOT NULL," +
                    "type TEXT NOT NULL," +
                    "currency TEXT NOT NULL DEFAULT 'IRR'," +
                    "PRIMARY KEY (org_id, code)" +
                    ")");
        } else {
            // Rebuild path, taken when accounts exists without org_id. SQLite cannot change a
            // primary key in place, so a new table keyed on (org_id, code) is built and filled
            // instead.
            db.execSQL("CREATE TABLE accounts_v5 (" +
                    "org_id INTEGER NOT NULL DEFAULT 1," +
                    "code TEXT NOT NULL," +
                    "name TEXT NOT NULL," +
                    "type TEXT NOT NULL," +
                    "currency TEXT NOT NULL DEFAULT 'IRR'," +
                    "PRIMARY KEY (org_id, code)" +
                    ")");
            // Every copied row is assigned organization 1. OR IGNORE silently drops any row whose
            // code repeats one already copied, so the copy never aborts the routine.
            db.execSQL("INSERT OR IGNORE INTO accounts_v5 (org_id, code, name, type, currency) SELECT 1, code, name, type, currency FROM accounts");
            // The old table must be dropped before the rename, because renaming onto an existing
            // table name fails.
            db.execSQL("DROP TABLE accounts");
            db.execSQL("ALTER TABLE accounts_v5 RENAME TO accounts");
        }

        if (!tableExists(db, "parties") || hasColumn(db, "parties", "org_id")) {
            // Besides the code, the party name must also be unique within an organization, so two
            // parties in one org cannot share a name.
            db.execSQL("CREATE TABLE IF NOT EXISTS parties (id INTEGER PRIMARY KEY AUTOINCREMENT, org_id INTEGER NOT NULL DEFAULT 1, code TEXT NOT NULL, name TEXT NOT NULL, kind TEXT NOT NULL DEFAULT 'CUSTOMER', phone TEXT NOT NULL DEFAULT '', national_id TEXT NOT NULL DEFAULT '', credit_limit INTEGER NOT NULL DEFAULT 0, notes TEXT NOT NULL DEFAULT '', UNIQUE(org_id, code), UNIQUE(org_id, name))");
        } else {
            // The columns are added first so that the SELECT at the copy step can name them even
            // if the old table never had them.
            ensureColumn(db, "parties", "phone", "TEXT NOT NULL DEFAULT ''");
            ensureColumn(db, "parties", "national_id", "TEXT NOT NULL DEFAULT ''");
            ensureColumn(db, "parties", "credit_limit", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(db, "parties", "notes", "TEXT NOT NULL DEFAULT ''");
            db.execSQL("CREATE TABLE parties_v5 (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "org_id INTEGER NOT NULL DEFAULT 1," +
                    "code TEXT NOT NULL," +
                    "name TEXT NOT NULL," +
                    "kind TEXT NOT NULL DEFAULT 'CUSTOMER'," +
                    "phone TEXT NOT NULL DEFAULT ''," +
                    "national_id TEXT NOT NULL DEFAULT ''," +
                    "credit_limit INTEGER NOT NULL DEFAULT 0," +
                    "notes TEXT NOT NULL DEFAULT ''," +
                    "UNIQUE(org_id, code), UNIQUE(org_id, name)" +
                    ")");
            // id is left out of the column list, so copied rows get fresh AUTOINCREMENT ids. Rows
            // that clash on code or name within organization 1 are dropped by OR IGNORE.
            db.execSQL("INSERT OR IGNORE INTO parties_v5 (org_id, code, name, kind, phone, national_id, credit_limit, notes) SELECT 1, code, name, kind, phone, national_id, credit_limit, notes FROM parties");
            db.execSQL("DROP TABLE parties");
            db.execSQL("ALTER TABLE parties_v5 RENAME TO parties");
        }

        if (!tableExists(db, "inventory_items") || hasColumn(db, "inventory_items", "org_id")) {
            // A new item starts with quantity 0 and min_stock 2 unless the caller supplies values.
            db.execSQL("CREATE TABLE IF NOT EXISTS inventory_items (org_id INTEGER NOT NULL DEFAULT 1, code TEXT NOT NULL, name TEXT NOT NULL, kind TEXT NOT NULL, unit TEXT NOT NULL DEFAULT 'عدد', quantity INTEGER NOT NULL DEFAULT 0, min_stock INTEGER NOT NULL DEFAULT 2, unit_cost INTEGER NOT NULL DEFAULT 0, sale_price INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (org_id, code))");
        } else {
            // Only unit and min_stock are ensured here. The copy below also reads quantity,
            // unit_cost and sale_price, so the old table must already contain those.
            ensureColumn(db, "inventory_items", "unit", "TEXT NOT NULL DEFAULT 'عدد'");
            ensureColumn(db, "inventory_items", "min_stock", "INTEGER NOT NULL DEFAULT 2");
            db.execSQL("CREATE TABLE inventory_items_v5 (" +
                    "org_id INTEGER NOT NULL DEFAULT 1," +
                    "code TEXT NOT NULL," +
                    "name TEXT NOT NULL," +
                    "kind TEXT NOT NULL," +
                    "unit TEXT NOT NULL DEFAULT 'عدد'," +
                    "quantity INTEGER NOT NULL DEFAULT 0," +
                    "min_stock INTEGER NOT NULL DEFAULT 2," +
                    "unit_cost INTEGER NOT NULL DEFAULT 0," +
                    "sale_price INTEGER NOT NULL DEFAULT 0," +
                    "PRIMARY KEY (org_id, code)" +
                    ")");
            // Same copy pattern as accounts: every row moves to org 1, and rows with a duplicate
            // code are dropped.
            db.execSQL("INSERT OR IGNORE INTO inventory_items_v5 (org_id, code, name, kind, unit, quantity, min_stock, unit_cost, sale_price) SELECT 1, code, name, kind, unit, quantity, min_stock, unit_cost, sale_price FROM inventory_items");
            db.execSQL("DROP TABLE inventory_items");
            db.execSQL("ALTER TABLE inventory_items_v5 RENAME TO inventory_items");
        }

        if (!tableExists(db, "fixed_assets") || hasColumn(db, "fixed_assets", "org_id")) {
            // cost, salvage and life_months have no defaults, so inserts must always supply them.
            db.execSQL("CREATE TABLE IF NOT EXISTS fixed_assets (org_id INTEGER NOT NULL DEFAULT 1, code TEXT NOT NULL, name TEXT NOT NULL, cost INTEGER NOT NULL, salvage INTEGER NOT NULL, life_months INTEGER NOT NULL, accumulated_dep INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (org_id, code))");
        } else {
            // Unlike parties and inventory_items, no columns are ensured first, so the copy at the
            // next step needs every listed column to exist in the old table.
            db.execSQL("CREATE TABLE fixed_assets_v5 (" +
                    "org_id INTEGER NOT NULL DEFAULT 1," +
                    "code TEXT NOT NULL," +
                    "name TEXT NOT NULL," +
                    "cost INTEGER NOT NULL," +
                    "salvage INTEGER NOT NULL," +
                    "life_months INTEGER NOT NULL," +
                    "accumulated_dep INTEGER NOT NULL DEFAULT 0," +
                    "PRIMARY KEY (org_id, code)" +
                    ")");
            // accumulated_dep is carried over unchanged, so depreciation already recorded survives
            // the rebuild.
            db.execSQL("INSERT OR IGNORE INTO fixed_assets_v5 (org_id, code, name, cost, salvage, life_months, accumulated_dep) SELECT 1, code, name, cost, salvage, life_months, accumulated_dep FROM fixed_assets");
            db.execSQL("DROP TABLE fixed_assets");
            db.execSQL("ALTER TABLE fixed_assets_v5 RENAME TO fixed_assets");
        }

        // This table is never rebuilt. Tables that predate org_id, is_reversed or cloud_synced get
        // them through ensureColumn below, and existing rows take the defaults (org 1, not
        // reversed, not synced).
        db.execSQL("CREATE TABLE IF NOT EXISTS journal_entries (entry_no INTEGER PRIMARY KEY AUTOINCREMENT,org_id INTEGER NOT NULL DEFAULT 1,effective_date TEXT NOT NULL,posting_kind TEXT NOT NULL,summary TEXT NOT NULL,is_reversed INTEGER NOT NULL DEFAULT 0,cloud_synced INTEGER NOT NULL DEFAULT 0)");
        ensureColumn(db, "journal_entries", "org_id", "INTEGER NOT NULL DEFAULT 1");
        ensureColumn(db, "journal_entries", "is_reversed", "INTEGER NOT NULL DEFAULT 0");
        ensureColumn(db, "journal_entries", "cloud_synced", "INTEGER NOT NULL DEFAULT 0");
        // journal_lines holds account_code and account_name as text copies rather than a foreign
        // key. That is why the chart-of-accounts remap at the end must rewrite account_code here
        // directly.
        db.execSQL("CREATE TABLE IF NOT EXISTS journal_lines (id INTEGER PRIMARY KEY AUTOINCREMENT,org_id INTEGER NOT NULL DEFAULT 1,entry_no INTEGER NOT NULL,account_code TEXT NOT NULL,account_name TEXT NOT NULL,party_name TEXT NOT NULL DEFAULT '',debit INTEGER NOT NULL DEFAULT 0,credit INTEGER NOT NULL DEFAULT 0,description TEXT NOT NULL)");
        ensureColumn(db, "journal_lines", "org_id", "INTEGER NOT NULL DEFAULT 1");
        ensureColumn(db, "journal_lines", "party_name", "TEXT NOT NULL DEFAULT ''");
        // linked_entry_no is NOT NULL with no default, so each invoice insert must name its
        // journal entry. moadian_tax_no is the only nullable column.
        db.execSQL("CREATE TABLE IF NOT EXISTS invoices (invoice_no INTEGER PRIMARY KEY AUTOINCREMENT,org_id INTEGER NOT NULL DEFAULT 1,kind TEXT NOT NULL,date TEXT NOT NULL,party_name TEXT NOT NULL,item_name TEXT NOT NULL,quantity INTEGER NOT NULL,unit_price INTEGER NOT NULL,discount_amount INTEGER NOT NULL DEFAULT 0,tax_amount INTEGER NOT NULL DEFAULT 0,total_amount INTEGER NOT NULL,paid_amount INTEGER NOT NULL DEFAULT 0,payment_method TEXT NOT NULL DEFAULT 'CREDIT',linked_entry_no INTEGER NOT NULL,moadian_tax_no TEXT)");
        ensureColumn(db, "invoices", "org_id", "INTEGER NOT NULL DEFAULT 1");
        ensureColumn(db, "invoices", "discount_amount", "INTEGER NOT NULL DEFAULT 0");
        ensureColumn(db, "invoices", "tax_amount", "INTEGER NOT NULL DEFAULT 0");
        ensureColumn(db, "invoices", "paid_amount", "INTEGER NOT NULL DEFAULT 0");
        ensureColumn(db, "invoices", "payment_method", "TEXT NOT NULL DEFAULT 'CREDIT'");
        // items_json and due_date are absent from the CREATE statement, so on a new database these
        // two calls add them right after the table is made. ALTER TABLE ADD COLUMN with NOT NULL
        // needs a non-null default, which every definition passed to ensureColumn supplies.
        ensureColumn(db, "invoices", "items_json", "TEXT NOT NULL DEFAULT ''");
        ensureColumn(db, "invoices", "due_date", "TEXT NOT NULL DEFAULT ''");
        // sayyadi_id and endorsed_to default to empty text, so existing cheques gain them without
        // needing any values.
        db.execSQL("CREATE TABLE IF NOT EXISTS cheques (id INTEGER PRIMARY KEY AUTOINCREMENT,org_id INTEGER NOT NULL DEFAULT 1,cheque_no TEXT NOT NULL,sayyadi_id TEXT NOT NULL DEFAULT '',kind TEXT NOT NULL,party_name TEXT NOT NULL,bank_name TEXT NOT NULL,due_date TEXT NOT NULL,amount INTEGER NOT NULL,status TEXT NOT NULL,endorsed_to TEXT NOT NULL DEFAULT '')");
        ensureColumn(db, "cheques", "org_id", "INTEGER NOT NULL DEFAULT 1");
        ensureColumn(db, "cheques", "sayyadi_id", "TEXT NOT NULL DEFAULT ''");
        ensureColumn(db, "cheques", "endorsed_to", "TEXT NOT NULL DEFAULT ''");
        // bank_code stores an account code, and the chart-of-accounts remap rewrites it along with
        // journal lines.
        db.execSQL("CREATE TABLE IF NOT EXISTS treasury_receipts (id INTEGER PRIMARY KEY AUTOINCREMENT,org_id INTEGER NOT NULL DEFAULT 1,date TEXT NOT NULL,kind TEXT NOT NULL,party_name TEXT NOT NULL,bank_code TEXT NOT NULL,bank_name TEXT NOT NULL,amount INTEGER NOT NULL,ref_no TEXT NOT NULL DEFAULT '',notes TEXT NOT NULL DEFAULT '',linked_entry_no INTEGER NOT NULL)");
        ensureColumn(db, "treasury_receipts", "org_id", "INTEGER NOT NULL DEFAULT 1");
        // Only org_id is ensured for payroll_runs, so the remaining columns must already match on
        // an existing table.
        db.execSQL("CREATE TABLE IF NOT EXISTS payroll_runs (id INTEGER PRIMARY KEY AUTOINCREMENT,org_id INTEGER NOT NULL DEFAULT 1,period_label TEXT NOT NULL,employee_name TEXT NOT NULL,gross_amount INTEGER NOT NULL,deduction_amount INTEGER NOT NULL,net_amount INTEGER NOT NULL,linked_entry_no INTEGER NOT NULL)");
        ensureColumn(db, "payroll_runs", "org_id", "INTEGER NOT NULL DEFAULT 1");
        // The personal_ tables have no org_id column, so they are shared across organizations
        // inside this database file.
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_wallets (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL UNIQUE,currency TEXT NOT NULL,opening_balance INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_transactions (id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT NOT NULL,kind TEXT NOT NULL,wallet_name TEXT NOT NULL,category TEXT NOT NULL,amount INTEGER NOT NULL,currency TEXT NOT NULL,note TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_obligations (id INTEGER PRIMARY KEY AUTOINCREMENT,kind TEXT NOT NULL,title TEXT NOT NULL,counterparty TEXT NOT NULL DEFAULT '',amount INTEGER NOT NULL,currency TEXT NOT NULL,due_date TEXT NOT NULL,status TEXT NOT NULL DEFAULT 'OPEN',note TEXT NOT NULL DEFAULT '')");

        /* تگ پروژه روی تراکنش‌های شخصی. */
        ensureColumn(db, "personal_transactions", "project_tag", "TEXT NOT NULL DEFAULT ''");

        /* جدول سقف بودجهٔ ماهانهٔ دسته‌ها. */
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_category_budgets (id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT NOT NULL UNIQUE, monthly_limit INTEGER NOT NULL, currency TEXT NOT NULL)");

        /* صندوق‌های پس‌انداز. */
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_savings_boxes (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, target_amount INTEGER NOT NULL, saved_amount INTEGER NOT NULL DEFAULT 0, currency TEXT NOT NULL, target_date TEXT NOT NULL DEFAULT '', color_hex TEXT NOT NULL DEFAULT '#10B981')");

        /* وام‌های بانکی و اقساط آن‌ها */
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_bank_loans (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, bank_name TEXT NOT NULL DEFAULT '', principal_amount INTEGER NOT NULL, total_payback INTEGER NOT NULL, installment_amount INTEGER NOT NULL, total_installments INTEGER NOT NULL, paid_installments INTEGER NOT NULL DEFAULT 0, currency TEXT NOT NULL, next_due_date TEXT NOT NULL, wallet_name TEXT NOT NULL DEFAULT '')");

        /* کلید ابری هر سازمان */
        ensureColumn(db, "organizations", "cloud_key", "TEXT NOT NULL DEFAULT ''");

        /* سرمایه‌گذاری‌ها با میانگین قیمت خرید. */
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_investments (id INTEGER PRIMARY KEY AUTOINCREMENT, asset TEXT NOT NULL, qty REAL NOT NULL, avg_buy_toman INTEGER NOT NULL, note TEXT NOT NULL DEFAULT '')");

        /* هزینه‌های تقسیمی؛ فهرست اعضا به‌صورت CSV نگهداری می‌شود. */
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_split_expenses (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, total_amount INTEGER NOT NULL, currency TEXT NOT NULL, members_csv TEXT NOT NULL, settled INTEGER NOT NULL DEFAULT 0)");

        /* کیف‌پول پیش‌فرض وقتی هیچ کیف‌پولی نیست */
        if (isTableEmpty(db, "personal_wallets")) {
            // This runs only when personal_wallets has no rows, so the step is repeated on an
            // upgrade only if the user has deleted every wallet.
            String base = I18n.getPersonalBaseCurrency(appContext);
            // The label is chosen by I18n.tr from the four given variants for the current
            // language. The wallet starts with a zero opening balance in the personal base
            // currency.
            insertWalletRaw(db, I18n.tr(appContext, "کارت بانکی / کیف‌پول اصلی", "Primary Wallet / Card", "المحفظة الرئيسية", "Основная карта / Кошелёк"), base, 0L);
        }

        /* کدهای قدیمی سرفصل‌ها به کدهای جدید نگاشت می‌شوند. */
        migrateLegacyCoaToV8(db);
    }

    /** کد قدیمی سرفصل را به کد جدید برمی‌گرداند؛ کدهای دیگر پس از trim بدون تغییر برمی‌گردند و null به رشتهٔ خالی. */
    public static String normalizeCoaCode(String code) {
        // For example, " 1100 " is trimmed to "1100" and mapped to "1101", while "1102" comes back
        // as "1102". The case table must stay identical to MAP in migrateLegacyCoaToV8, or stored
        // codes and normalized input will disagree.
        if (code == null) return "";
        String c = code.trim();
        switch (c) {
            case "1100": return "1101"; case "1150": return "1151"; case "1200": return "1201"; case "1210": return "1211";
            case "1220": return "1221"; case "1300": return "1301"; case "1400": return "1305"; case "1410": return "1306";
            case "1500": return "1401"; case "1800": return "1801"; case "1890": return "1891"; case "2100": return "2101";
            case "2120": return "2131"; case "2130": return "2135"; case "2150": return "2201"; case "2200": return "2105";
            case "2400": return "2401"; case "3100": return "3101"; case "4100": return "4101"; case "4200": return "4201";
            case "4300": return "4102"; case "5010": return "5101"; case "5100": return "6101"; case "5200": return "6201";
            case "5210": return "6211"; case "5300": return "6251"; case "5400": return "6301"; default: return c;
        }
    }
    /**
     * Runs last because it touches accounts, journal_lines and treasury_receipts, which must
     * already exist with their current columns. On a new database every statement matches no rows.
     */
    private void migrateLegacyCoaToV8(SQLiteDatabase db) {
        // Each pair is {old code, new code}. No new code is also an old code, so the order of the
        // pairs cannot chain one remap into another.
        String[][] MAP = {
                {"1100", "1101"}, {"1150", "1151"}, {"1200", "1201"}, {"1210", "1211"},
                {"1220", "1221"}, {"1300", "1301"}, {"1400", "1305"}, {"1410", "1306"},
                {"1500", "1401"}, {"1800", "1801"}, {"1890", "1891"},
                {"2100", "2101"}, {"2120", "2131"}, {"2130", "2135"}, {"2150", "2201"},
                {"2200", "2105"}, {"2400", "2401"},
                {"3100", "3101"}, {"4100", "4101"}, {"4200", "4201"}, {"4300", "4102"},
                {"5010", "5101"}, {"5100", "6101"}, {"5200", "6201"}, {"5210", "6211"},
                {"5300", "6251"}, {"5400", "6301"}
        };
        for (String[] pair : MAP) {
            try {
                // For pair {"1100","1101"}: each accounts row with code 1100 becomes 1101. If that
                // organization already has 1101, the primary key conflict makes OR IGNORE skip the
                // row.
                db.execSQL("UPDATE OR IGNORE accounts SET code = ? WHERE code = ?", new Object[]{pair[1], pair[0]});
                // Deletes any 1100 row that the update skipped, so the older copy is discarded and
                // the existing 1101 row is kept.
                db.execSQL("DELETE FROM accounts WHERE code = ?", new Object[]{pair[0]});
                // Journal lines are remapped no matter which accounts row survived, so postings
                // always point at the new code.
                db.execSQL("UPDATE journal_lines SET account_code = ? WHERE account_code = ?", new Object[]{pair[1], pair[0]});
                db.execSQL("UPDATE treasury_receipts SET bank_code = ? WHERE bank_code = ?", new Object[]{pair[1], pair[0]});
            } catch (Exception e) {
                Log.w("SyveroDb", "COA migration step " + pair[0] + "->" + pair[1] + ": " + e.getMessage());
            }
        }
    }

    private boolean tableExists(SQLiteDatabase db, String table) {
        // Queries sqlite_master with a bound parameter. Only the presence of a row matters, and
        // the cursor is closed before returning.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        boolean has = c.moveToFirst(); c.close(); return has;
    }

    private boolean hasColumn(SQLiteDatabase db, String table, String col) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean has = false;
        while (c.moveToNext()) { if (col.equalsIgnoreCase(c.getString(1))) { has = true; break; } }
        c.close(); return has;
    }

    private void ensureColumn(SQLiteDatabase db, String table, String column, String definition) {
        // The existence check makes this safe to call on every run. Without it, adding a column
        // that already exists would throw and abort the schema routine.
        if (hasColumn(db, table, column)) return;
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
    }

    /*
     * Keeps organizations (companies) in a local SQLite database and tracks which one is active.
     * Organizations come from two paths: createOrganization inserts one locally and seeds its
     * accounts, parties, two sample items and an optional opening entry in a single transaction, while
     * syncCloudSnapshot merges a cloud JSON snapshot in which each book becomes one organization row
     * matched by its cloud_key. The active organization id is stored in shared preferences, not in the
     * database. getActiveOrgId checks that id against the table and falls back to the lowest id, and
     * getActiveOrg and updateActiveOrgSettings both act on the id it resolves.
     */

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
            long samplePrice = "IRR".equals(safeCurrency) ? 120000000 : ("TOMAN".equals(safeCurrency) ? 12000000 : ("RUB".equals(safeCurrency) ? 85000 : 1200));
            insertItemRaw(db, newId, "SRV-01", "IR".equals(safeCountry) ? "خدمات مشاوره و نرم‌افزار سازمانی" : "Enterprise Cloud & Consulting Subscription", "SERVICE", "IR".equals(safeCountry) ? "سرویس" : "Unit", 1, 0, 0, samplePrice);
            // Passes Math.round(samplePrice * 0.7) alongside samplePrice, e.g. 1200 gives 840 and
            // the IRR price gives 84,000,000.
            insertItemRaw(db, newId, "GDS-01", "IR".equals(safeCountry) ? "تجهیزات شبکه و سخت‌افزار تجاری" : "Commercial Server & Network Appliance", "GOODS", "IR".equals(safeCountry) ? "عدد" : "Pcs", 10, 2, Math.round(samplePrice * 0.7), samplePrice);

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

    /*
     * Seeds per-organisation starting data into a local SQLite accounting store: a fixed chart of
     * accounts and a small set of sample customer and supplier parties, with labels chosen by country
     * code. Both helpers take an already open database from the caller and write rows keyed by org_id
     * into the accounts and parties tables. Account seeding can be repeated because inserts that hit a
     * constraint are ignored. Party seeding instead checks whether any party exists and then does all
     * or nothing.
     */


    // Seeds the standard chart of accounts for an organisation, localised by country code.
    // Rows that already exist are kept as they are (conflict ignore).
    private void ensureCoreAccountsForOrg(SQLiteDatabase db, int orgId, String country, String baseCurr, int vatRate) {
        // Each row is {code, name, type, currency} and is read by position in the insert loop
        // below. List order is only insert order, and codes are not sorted: 2201 is added before
        // 2105.
        List<String[]> rows = new ArrayList<>();
        
        // The match ignores case, so "ir" also selects the Persian labels. A null country makes
        // both flags false, because equalsIgnoreCase on a literal returns false for null, and the
        // English labels are used.
        boolean isIran = "IR".equalsIgnoreCase(country);
        boolean isRussia = "RU".equalsIgnoreCase(country);

        // The English label embeds baseCurr, so baseCurr "EUR" gives "Petty Cash & Vault (EUR)".
        // The Persian label does not include it.
        rows.add(new String[]{"1101", isIran ? "صندوق و تنخواه شرکت" : "Petty Cash & Vault (" + baseCurr + ")", "ASSET", baseCurr});
        rows.add(new String[]{"1151", isIran ? "اعتبار مالیات بر ارزش افزوده خرید" : "Input VAT Receivable", "ASSET", baseCurr});
        
        // The nested ternary checks IR first, then RU, AE and TR, and falls back to a generic
        // English name for any other code.
        String bankLocalName = isIran ? "بانک ملت - حساب جاری مرکزی" : (isRussia ? "Sberbank Corporate Account (Расчётный счёт)" : ("AE".equalsIgnoreCase(country) ? "Emirates NBD Corporate Account" : ("TR".equalsIgnoreCase(country) ? "Ziraat Bankası Ticari Hesap" : "Primary Corporate Operating Bank")));
        rows.add(new String[]{"1201", bankLocalName, "ASSET", baseCurr});
        
        String gatewayName = isIran ? "بانک سامان - درگاه پرداخت آنلاین" : (isRussia ? "T-Bank Merchant Gateway" : "Online Payment Gateway Settlement");
        rows.add(new String[]{"1205", gatewayName, "ASSET", baseCurr});
        
        String secondBankName = isIran ? "حساب بانکی ارزی پشتیبان" : "Secondary FX Bank Account";
        rows.add(new String[]{"1211", secondBankName, "ASSET", baseCurr});
        
        String cryptoWallet = isIran ? "کیف‌پول ارزی بین‌المللی شرکت (USDT)" : "Corporate Treasury Wallet (USDT)";
        // This is the only row whose currency is fixed to USDT instead of following baseCurr.
        rows.add(new String[]{"1221", cryptoWallet, "ASSET", "USDT"});

        rows.add(new String[]{"1301", isIran ? "حساب‌های دریافتنی تجاری (مشتریان)" : "Accounts Receivable (Customers)", "ASSET", baseCurr});
        rows.add(new String[]{"1305", isIran ? "اسناد دریافتنی نزد صندوق (چک مشتریان)" : "Notes & Post-Dated Cheques Receivable", "ASSET", baseCurr});
        rows.add(new String[]{"1306", isIran ? "اسناد دریافتنی در جریان وصول بانکی" : "Cheques in Bank Collection", "ASSET", baseCurr});

        rows.add(new String[]{"1401", isIran ? "موجودی مواد و کالا (انبار مرکزی)" : "Merchandise Inventory", "ASSET", baseCurr});
        rows.add(new String[]{"1801", isIran ? "دارایی‌های ثابت مشهود (اموال و تجهیزات)" : "Property, Plant & Equipment", "ASSET", baseCurr});
        // The account type is the third element as written, not something derived from the code
        // prefix, so this account is stored as ASSET.
        rows.add(new String[]{"1891", isIran ? "استهلاک انباشته دارایی‌های ثابت" : "Accumulated Depreciation", "ASSET", baseCurr});

        rows.add(new String[]{"2101", isIran ? "حساب‌های پرداختنی تجاری (تأمین‌کنندگان)" : "Accounts Payable (Suppliers)", "LIABILITY", baseCurr});
        rows.add(new String[]{"2131", isIran ? "حقوق و دستمزد پرداختنی پرسنل" : "Accrued Payroll Payable", "LIABILITY", baseCurr});
        rows.add(new String[]{"2135", isIran ? "سازمان تأمین اجتماعی و مالیات حقوق" : "Payroll Taxes & Social Security Payable", "LIABILITY", baseCurr});
        
        // vatRate is an int placed in the label, so 9 gives "Output VAT Payable (9%)". The Persian
        // label uses the Arabic percent sign instead.
        String vatLiabilityName = isIran ? "مالیات بر ارزش افزوده پرداختنی (" + vatRate + "٪)" : (isRussia ? "НДС к уплате (" + vatRate + "%)" : "Output VAT Payable (" + vatRate + "%)");
        rows.add(new String[]{"2201", vatLiabilityName, "LIABILITY", baseCurr});
        rows.add(new String[]{"2105", isIran ? "اسناد پرداختنی (چک‌های صادره شرکت)" : "Notes & Cheques Payable", "LIABILITY", baseCurr});
        rows.add(new String[]{"2401", isIran ? "پیش‌دریافت و درآمد انتقالی اشتراک‌ها" : "Deferred Subscription Revenue", "LIABILITY", baseCurr});

        rows.add(new String[]{"3101", isIran ? "سرمایه ثبت‌شده و اندوخته قانونی" : "Registered Share Capital & Equity", "EQUITY", baseCurr});
        rows.add(new String[]{"4101", isIran ? "درآمد فروش خدمات ابری و اشتراک‌ها" : "Cloud & Service Subscription Revenue", "REVENUE", baseCurr});
        rows.add(new String[]{"4201", isIran ? "درآمد فروش کالا و تجهیزات سازمانی" : "Commercial Product Sales Revenue", "REVENUE", baseCurr});
        // The type again comes from the array, not from the 4xxx code range: 4102 is stored as
        // EXPENSE while 4101 and 4201 are REVENUE.
        rows.add(new String[]{"4102", isIran ? "برگشت از فروش و تخفیفات تجاری" : "Sales Returns & Allowances", "EXPENSE", baseCurr});

        rows.add(new String[]{"5101", isIran ? "بهای تمام‌شده کالای فروش‌رفته (COGS)" : "Cost of Goods Sold (COGS)", "EXPENSE", baseCurr});

        rows.add(new String[]{"6101", isIran ? "هزینه حقوق، دستمزد و مزایا" : "Salaries, Wages & Benefits Expense", "EXPENSE", baseCurr});
        rows.add(new String[]{"6201", isIran ? "هزینه سرور، دیتاسنتر و زیرساخت ابری" : "Cloud Infrastructure & Datacenter Expense", "EXPENSE", baseCurr});
        rows.add(new String[]{"6211", isIran ? "هزینه سرویس‌های هوش مصنوعی و نرم‌افزار" : "AI APIs & Software Licenses Expense", "EXPENSE", baseCurr});
        rows.add(new String[]{"6251", isIran ? "هزینه بازاریابی، تبلیغات و اداری" : "Marketing & General Admin Expense", "EXPENSE", baseCurr});
        rows.add(new String[]{"6301", isIran ? "هزینه استهلاک دارایی‌های ثابت" : "Depreciation Expense", "EXPENSE", baseCurr});

        for (String[] row : rows) {
            ContentValues vals = new ContentValues();
            vals.put("org_id", orgId);
            vals.put("code", row[0]);
            vals.put("name", row[1]);
            vals.put("type", row[2]);
            vals.put("currency", row[3]);
            // On a constraint conflict insertWithOnConflict returns -1 and leaves the stored row
            // unchanged. A later call with another country or VAT rate therefore does not rename
            // existing accounts, and the return value is not checked.
            db.insertWithOnConflict("accounts", null, vals, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    // Inserts sample customers and suppliers, only when the organisation has no parties yet.
    private void ensureDefaultPartiesForOrg(SQLiteDatabase db, int orgId, String country) {
        // COUNT(*) always yields exactly one row. The moveToFirst guard only keeps count at 0 if
        // none is returned. The cursor is closed before the early return, so it is released on
        // both paths.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM parties WHERE org_id = ?", new String[]{String.valueOf(orgId)});
        long count = 0;
        if (c.moveToFirst()) count = c.getLong(0);
        c.close();
        // A single existing party for this org skips the whole sample set, so sample parties are
        // never merged into a partly filled list.
        if (count > 0) return;

        // IR gets four parties and RU and every other code get two each. Codes in the PRT-1xx
        // range are CUSTOMER and PRT-2xx are SUPPLIER, and the same codes are reused across
        // branches because only one branch runs per org.
        if ("IR".equalsIgnoreCase(country)) {
            insertPartyRaw(db, orgId, "PRT-101", "شرکت فناوری پیشرو آریا", "CUSTOMER", "02188776655", "10105544332", 1500000000L, "مشتری سازمانی طلایی");
            insertPartyRaw(db, orgId, "PRT-102", "هلدینگ داده‌پردازی پارس", "CUSTOMER", "02144223311", "14008899110", 800000000L, "قرارداد پشتیبانی سالانه");
            insertPartyRaw(db, orgId, "PRT-201", "دیتاسنتر ابر ایرانیان", "SUPPLIER", "02122998877", "10320044556", 2000000000L, "تأمین‌کننده سرور و پهنای باند");
            insertPartyRaw(db, orgId, "PRT-202", "بازرگانی سخت‌افزار نوین", "SUPPLIER", "02166445522", "10109988771", 1200000000L, "تأمین تجهیزات شبکه و رک");
        } else if ("RU".equalsIgnoreCase(country)) {
            insertPartyRaw(db, orgId, "PRT-101", "ООО ТехноПарк Москва (TechnoPark)", "CUSTOMER", "+74951234567", "7701234560", 2500000L, "Enterprise B2B Client");
            insertPartyRaw(db, orgId, "PRT-201", "Selectel Cloud Datacenter", "SUPPLIER", "+78125550011", "7842393933", 1500000L, "Moscow & SPB Hosting");
        } else {
            insertPartyRaw(db, orgId, "PRT-101", "Global Horizon Enterprises", "CUSTOMER", "+97145551234", "TRN-1002299", 150000L, "International Client");
            insertPartyRaw(db, orgId, "PRT-201", "CloudCore Infrastructure Ltd", "SUPPLIER", "+4930123499", "VAT-DE88221", 90000L, "Cloud & Hardware Vendor");
        }
    }

    /*
     * Seeds a newly created organisation with sample accounting data: default parties, catalogue
     * items, balanced journal entries, the formal invoice rows that point back to their entries, a
     * received cheque and one fixed asset. Each journal entry is written as a header first, and its
     * returned number is passed to every line and to the matching invoices row through
     * linked_entry_no. All rows are scoped by the same orgId and dated with one shared date string.
     */


    private void seedInitialIranOrgData(SQLiteDatabase db, int orgId) {
        // Read once so every header, invoice and cheque below carries the same date, even if the
        // seed runs across midnight.
        String today = PersianUtils.todayIso();

        // Runs before any entry lines so the default parties for the "IR" setting exist first.
        ensureDefaultPartiesForOrg(db, orgId, "IR");

        // Items must be inserted here, before the stock UPDATE further down, because that UPDATE
        // finds GDS-02 by code; if the row were missing it would change nothing and raise no
        // error.
        insertItemRaw(db, orgId, "SRV-01", "اشتراک سالانه سامانه سازمانی وزین", "SERVICE", "سرویس", 1, 0, 0, 240000000);
        insertItemRaw(db, orgId, "SRV-02", "پشتیبانی فنی و مدیریت سرور ابری", "SERVICE", "ماه", 1, 0, 0, 65000000);
        insertItemRaw(db, orgId, "GDS-01", "سرور اختصاصی رک‌مونت G10", "GOODS", "دستگاه", 8, 2, 850000000, 1050000000);
        insertItemRaw(db, orgId, "GDS-02", "فایروال سخت‌افزاری سازمانی", "GOODS", "دستگاه", 15, 4, 180000000, 235000000);
        insertItemRaw(db, orgId, "GDS-03", "ماژول حافظه سرور 64GB ECC", "GOODS", "عدد", 2, 5, 42000000, 58000000);

        // Debits of 2,500,000,000 + 480,000,000 + 350,000,000 + 950,000,000 + 1,200,000,000 sum to
        // 5,480,000,000, exactly the single capital credit on 3101, so the entry balances.
        // Changing any amount needs the capital line changed too.
        long openingEntryNo = insertEntryHeader(db, orgId, today, "OPENING_BALANCE", "سند افتتاحیه دفتر مرکزی، بانک‌ها، انبار و اموال");
        insertLineRaw(db, orgId, openingEntryNo, "1201", "بانک ملت - حساب جاری مرکزی", "", 2500000000L, 0, "موجودی اولیه بانک ملت");
        insertLineRaw(db, orgId, openingEntryNo, "1205", "بانک سامان - درگاه پرداخت آنلاین", "", 480000000, 0, "موجودی اولیه درگاه سامان");
        insertLineRaw(db, orgId, openingEntryNo, "1101", "صندوق و تنخواه شرکت", "", 350000000, 0, "موجودی اولیه تنخواه");
        insertLineRaw(db, orgId, openingEntryNo, "1401", "موجودی مواد و کالا (انبار مرکزی)", "", 950000000L, 0, "موجودی اولیه انبار مرکزی");
        insertLineRaw(db, orgId, openingEntryNo, "1801", "دارایی‌های ثابت مشهود (اموال و تجهیزات)", "", 1200000000L, 0, "کلاستر سرور و تجهیزات");
        insertLineRaw(db, orgId, openingEntryNo, "3101", "سرمایه ثبت‌شده و اندوخته قانونی", "", 0, 5480000000L, "سرمایه ثبت‌شده شرکت");

        // Revenue of 240,000,000 plus 9% tax (21,600,000) gives the 261,600,000 bank debit. The
        // same three figures are repeated in the invoices row below, so keep both in step.
        long invoiceEntryNo1 = insertEntryHeader(db, orgId, today, "SALES_INVOICE", "فاکتور فروش رسمی #1 به شرکت فناوری پیشرو آریا (به همراه ۹٪ ارزش افزوده)");
        insertLineRaw(db, orgId, invoiceEntryNo1, "1201", "بانک ملت - حساب جاری مرکزی", "شرکت فناوری پیشرو آریا", 261600000, 0, "وصول نقدی فاکتور #1");
        insertLineRaw(db, orgId, invoiceEntryNo1, "4101", "درآمد فروش خدمات ابری و اشتراک‌ها", "شرکت فناوری پیشرو آریا", 0, 240000000, "فروش اشتراک سازمانی وزین");
        insertLineRaw(db, orgId, invoiceEntryNo1, "2201", "مالیات بر ارزش افزوده پرداختنی (۹٪)", "شرکت فناوری پیشرو آریا", 0, 21600000, "مالیات ارزش افزوده فاکتور #1");

        ContentValues formalInv1 = new ContentValues();
        formalInv1.put("org_id", orgId); formalInv1.put("kind", "SALES"); formalInv1.put("date", today);
        formalInv1.put("party_name", "شرکت فناوری پیشرو آریا"); formalInv1.put("item_name", "اشتراک سالانه سامانه سازمانی وزین");
        formalInv1.put("quantity", 1); formalInv1.put("unit_price", 240000000L);
        formalInv1.put("discount_amount", 0L); formalInv1.put("tax_amount", 21600000L);
        formalInv1.put("total_amount", 261600000L); formalInv1.put("paid_amount", 261600000L);
        formalInv1.put("payment_method", "CASH"); formalInv1.put("linked_entry_no", invoiceEntryNo1);
        formalInv1.put("moadian_tax_no", "A1B2C304E9900000000001");
        // insert returns -1 on a constraint failure rather than throwing, and the result is not
        // checked, so a failed invoice row leaves its journal entry in place.
        db.insert("invoices", null, formalInv1);

        // Credit sale with no tax line. Debits of 235,000,000 receivable + 180,000,000 cost of
        // goods equal credits of 235,000,000 revenue + 180,000,000 stock, which is 415,000,000 on
        // each side.
        long invoiceEntryNo2 = insertEntryHeader(db, orgId, today, "SALES_INVOICE", "فاکتور فروش نسیه #2 به هلدینگ داده‌پردازی پارس");
        insertLineRaw(db, orgId, invoiceEntryNo2, "1301", "حساب‌های دریافتنی تجاری (مشتریان)", "هلدینگ داده‌پردازی پارس", 235000000, 0, "بدهکاری فاکتور فروش #2");
        insertLineRaw(db, orgId, invoiceEntryNo2, "4201", "درآمد فروش کالا و تجهیزات سازمانی", "هلدینگ داده‌پردازی پارس", 0, 235000000, "فروش ۱ دستگاه فایروال سازمانی");
        insertLineRaw(db, orgId, invoiceEntryNo2, "5101", "بهای تمام‌شده کالای فروش‌رفته (COGS)", "هلدینگ داده‌پردازی پارس", 180000000, 0, "بهای تمام‌شده فایروال خروجی از انبار");
        insertLineRaw(db, orgId, invoiceEntryNo2, "1401", "موجودی مواد و کالا (انبار مرکزی)", "", 0, 180000000L, "کسر موجودی انبار مرکزی");
        // The sold firewall unit leaves stock
        db.execSQL("UPDATE inventory_items SET quantity = quantity - 1 WHERE org_id = ? AND code = 'GDS-02'", new Object[]{orgId});

        // paid_amount 0 with CREDIT keeps the full 235,000,000 outstanding, matching the
        // receivable debit on 1301 rather than a bank line.
        ContentValues formalInv2 = new ContentValues();
        formalInv2.put("org_id", orgId); formalInv2.put("kind", "SALES"); formalInv2.put("date", today);
        formalInv2.put("party_name", "هلدینگ داده‌پردازی پارس"); formalInv2.put("item_name", "فایروال سخت‌افزاری سازمانی");
        formalInv2.put("quantity", 1); formalInv2.put("unit_price", 235000000L);
        formalInv2.put("discount_amount", 0L); formalInv2.put("tax_amount", 0L);
        formalInv2.put("total_amount", 235000000L); formalInv2.put("paid_amount", 0L);
        formalInv2.put("payment_method", "CREDIT"); formalInv2.put("linked_entry_no", invoiceEntryNo2);
        formalInv2.put("moadian_tax_no", "A1B2C304E9900000000002");
        db.insert("invoices", null, formalInv2);

        // Two expense debits, 68,000,000 + 32,000,000, are settled by one 100,000,000 bank credit.
        long expenseEntryNo = insertEntryHeader(db, orgId, today, "EXPENSE", "پرداخت هزینه سرورهای دیتاسنتر و API هوش مصنوعی");
        insertLineRaw(db, orgId, expenseEntryNo, "6201", "هزینه سرور، دیتاسنتر و زیرساخت ابری", "دیتاسنتر ابر ایرانیان", 68000000, 0, "تمدید سرورهای ابری");
        insertLineRaw(db, orgId, expenseEntryNo, "6211", "هزینه سرویس‌های هوش مصنوعی و نرم‌افزار", "", 32000000, 0, "شارژ سرویس‌های هوش مصنوعی");
        insertLineRaw(db, orgId, expenseEntryNo, "1201", "بانک ملت - حساب جاری مرکزی", "", 0, 100000000L, "حواله پایا از بانک ملت");

        // Stored only as a cheques row; no journal entry is posted for it here.
        ContentValues cheque1 = new ContentValues();
        cheque1.put("org_id", orgId); cheque1.put("cheque_no", "981004521"); cheque1.put("sayyadi_id", "1048009922114455");
        cheque1.put("kind", "RECEIVED"); cheque1.put("party_name", "هلدینگ داده‌پردازی پارس");
        cheque1.put("bank_name", "بانک سامان"); cheque1.put("due_date", today);
        cheque1.put("amount", 185000000L); cheque1.put("status", "IN_PROGRESS"); cheque1.put("endorsed_to", "");
        db.insert("cheques", null, cheque1);

        // accumulated_dep equals (cost − salvage) / life_months = (1,200,000,000 − 120,000,000) /
        // 60 = 18,000,000, one month's straight-line charge. The cost matches the 1,200,000,000
        // opening debit on 1801.
        ContentValues asset1 = new ContentValues();
        asset1.put("org_id", orgId); asset1.put("code", "AST-101");
        asset1.put("name", "کلاستر سرور پردازشی رک مرکزی");
        asset1.put("cost", 1200000000L); asset1.put("salvage", 120000000L);
        asset1.put("life_months", 60); asset1.put("accumulated_dep", 18000000L);
        // Unlike the plain inserts above, a row that breaks a uniqueness constraint is skipped
        // here, so an existing asset with the same key is kept and the seed continues.
        db.insertWithOnConflict("fixed_assets", null, asset1, SQLiteDatabase.CONFLICT_IGNORE);

    }

    /*
     * Stores organization bookkeeping and personal multi-currency wallets in SQLite. The organization
     * data covers parties, inventory items, accounts, journal entries and lines, cheques and invoices,
     * and every one of those queries is scoped to getActiveOrgId(); personal wallets and their
     * transactions have no org column. The private raw helpers each write one row into a database
     * handle the caller passes in, so seeding and posting can group many rows in one transaction. No
     * balance is stored: every balance is summed from journal lines or transactions on each call, and
     * the sign follows the account type.
     */

    /**
     * متن فارسی: دیتابیس محلی حسابداری + داده‌سازی نمونه + کیف‌پول‌های شخصی چندارزی
     */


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

    /**
     * The party's lines on the accounts getPartyNetBalance counts, in entry order: entry_no,
     * effective_date, account_code, debit, credit, description. Lines are joined to their entries
     * on both org_id and entry_no, and the party is matched by exact name. The statement and its
     * PDF list these, so their last running balance is the party's net balance.
     */
    public Cursor getPartyStatementLines(String partyName) {
        return getReadableDatabase().rawQuery(
                "SELECT e.entry_no, e.effective_date, l.account_code, l.debit, l.credit, l.description FROM journal_lines l JOIN journal_entries e ON e.org_id = l.org_id AND e.entry_no = l.entry_no WHERE l.org_id = ? AND l.party_name = ? AND l.account_code IN ('1301','2101','1305','2105') ORDER BY e.entry_no ASC",
                new String[]{String.valueOf(getActiveOrgId()), partyName});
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

    public long postCompoundEntry(String date, String kind, String summary, List<JournalLineInput> lines) {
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

    /*
     * Keeps a per-organization double-entry ledger in local SQLite, and every read and write is scoped
     * to the active organization id. Invoices, treasury transfers and cheques each post a journal
     * entry through shared helpers, then insert a business row whose linked_entry_no holds that entry
     * number so the document and its posting can be joined. postProInvoice and reverseJournalEntry
     * wrap their journal and record writes in one transaction. settleCreditInvoice builds on
     * recordTreasuryTransfer, which in turn posts through postDoubleEntryWithParty. Account, party and
     * inventory saves are single upserts that replace a conflicting row.
     */

    /**
     * Posts a mirror entry for an existing journal entry of the active organization and flags the
     * original as reversed. It returns the new entry number, -1 when the entry is missing or has
     * no lines, and -2 when it was already reversed.
     */
    public long reverseJournalEntry(long entryNo) {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getWritableDatabase();
        // Fetch original entry and its lines
        Cursor cursor = db.rawQuery(
                "SELECT summary, is_reversed FROM journal_entries WHERE org_id = ? AND entry_no = ?",
                new String[]{String.valueOf(orgId), String.valueOf(entryNo)});
        // No header row for this organization and entry number means there is nothing to reverse,
        // so -1 is returned before any write.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return -1L;
        }
        String summary = cursor.getString(0);
        int isReversed = cursor.getInt(1);
        cursor.close();
        // The flag checked here is the one set further down, so a second call for the same entry
        // stops here instead of posting a duplicate reversal.
        if (isReversed == 1) return -2L; // already reversed

        // Fetch lines
        Cursor linesCur = db.rawQuery(
                "SELECT account_code, account_name, party_name, debit, credit, description "
                + "FROM journal_lines WHERE org_id = ? AND entry_no = ?",
                new String[]{String.valueOf(orgId), String.valueOf(entryNo)});
        // All lines are read and the cursor is closed before the transaction begins, so the writes
        // below never overlap an open read cursor on the same tables.
        List<JournalLineInput> reversedLines = new ArrayList<>();
        // Swapping the columns keeps the entry balanced. A stored line with debit 500 and credit 0
        // becomes debit 0 and credit 500, so the two entries net to zero for each account.
        while (linesCur.moveToNext()) {
            // Swap debit and credit for reversal
            reversedLines.add(new JournalLineInput(
                    linesCur.getString(0),
                    linesCur.getString(1),
                    linesCur.getString(2),
                    linesCur.getLong(4),   // credit becomes debit
                    linesCur.getLong(3),   // debit becomes credit
                    "Reversal #" + entryNo + " — " + linesCur.getString(5)
            ));
        }
        linesCur.close();
        // A header with no lines also returns -1, which makes it look the same as a missing entry
        // to the caller.
        if (reversedLines.isEmpty()) return -1L;

        // The new header, its lines and the reversed flag commit together. If any step throws,
        // setTransactionSuccessful is skipped and endTransaction rolls everything back, so the
        // original is never flagged without its reversal.
        db.beginTransaction();
        try {
            // The reversal is dated today, not on the original entry's date.
            String today = PersianUtils.todayIso();
            long newEntryNo = insertEntryHeader(db, orgId, today, "REVERSAL", "سند برگشتی #" + entryNo + " (" + summary + ")");
            for (JournalLineInput line : reversedLines) {
                insertLineRaw(db, orgId, newEntryNo, line.accountCode, line.accountName,
                        line.partyName, line.debit, line.credit, line.description);
            }
            // Mark original as reversed
            ContentValues v = new ContentValues();
            v.put("is_reversed", 1);
            // The flag is set inside the same transaction as the inserts. The guard above relies
            // on it to block a second reversal.
            db.update("journal_entries", v, "org_id = ? AND entry_no = ?",
                    new String[]{String.valueOf(orgId), String.valueOf(entryNo)});
            db.setTransactionSuccessful();
            return newEntryNo;
        } finally {
            db.endTransaction();
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Add individual account
    // ─────────────────────────────────────────────────────────────────
    public void addAccount(String code, String name, String type, String currency) {
        // The full profile is loaded, not only the id, because its base currency is the fallback
        // below.
        OrgProfile org = getActiveOrg();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("org_id", org.id);
        v.put("code", code);
        v.put("name", name);
        v.put("type", type);
        // A null or empty currency falls back to the organization's base currency. For example, ""
        // on an organization with baseCurrency "IRR" stores "IRR".
        v.put("currency", (currency == null || currency.isEmpty()) ? org.baseCurrency : currency);
        // CONFLICT_REPLACE means a row that breaks one of the table's uniqueness constraints is
        // deleted and rewritten instead of making the insert fail, so this method both adds and
        // edits.
        db.insertWithOnConflict("accounts", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ─────────────────────────────────────────────────────────────────
    // Add / save party
    // ─────────────────────────────────────────────────────────────────
    public void saveParty(String code, String name, String kind, String phone,
                          String nationalId, long creditLimit, String notes) {
        // Parties belong to the active organization, so the same code can exist under different
        // organizations, depending on the table's constraints.
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("org_id", orgId);
        v.put("code", code);
        v.put("name", name);
        v.put("kind", kind);
        v.put("phone", phone);
        v.put("national_id", nationalId);
        v.put("credit_limit", creditLimit);
        v.put("notes", notes);
        // Replace-on-conflict makes this a save: resaving a party overwrites every column,
        // including any not passed here, with the new values or defaults.
        db.insertWithOnConflict("parties", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ─────────────────────────────────────────────────────────────────
    // Add / save inventory item
    // ─────────────────────────────────────────────────────────────────
    public void saveInventoryItem(String code, String name, String kind, String unit,
                                   int quantity, int minStock,
                                   long unitCost, long salePrice) {
        // Quantity and minimum stock are whole ints, while costs and prices are long amounts like
        // the ledger values.
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("org_id", orgId);
        v.put("code", code);
        v.put("name", name);
        v.put("kind", kind);
        v.put("unit", unit);
        v.put("quantity", quantity);
        v.put("min_stock", minStock);
        v.put("unit_cost", unitCost);
        v.put("sale_price", salePrice);
        // The upsert replaces the stored quantity outright. Invoices instead change quantity
        // incrementally through UPDATE statements.
        db.insertWithOnConflict("inventory_items", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ─────────────────────────────────────────────────────────────────
    // post invoice + proforma + cheque + bank cash
    // ─────────────────────────────────────────────────────────────────
    public long postProInvoice(String date, String kind, String partyName, String itemName, 
            int quantity, long unitPrice, long discount,
            boolean applyVat, boolean isCash, String cashBankAccountCode, String moadianTaxNo) {
        // Posts a proforma, sales, sales-return or purchase invoice of one item line through
        // postInvoiceLines, which writes neither items_json nor due_date for it.
        List<InvoiceLine> one = new ArrayList<>();
        one.add(new InvoiceLine(itemName, quantity, unitPrice, discount));
        return postInvoiceLines(date, null, kind, partyName, one, applyVat, isCash, cashBankAccountCode, moadianTaxNo);
    }

    /** One item line of an invoice: item name, quantity, unit price and line discount. */
    public static final class InvoiceLine {
        public final String itemName;
        public final int quantity;
        public final long unitPrice, discount;

        public InvoiceLine(String itemName, int quantity, long unitPrice, long discount) {
            this.itemName = itemName;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
            this.discount = discount;
        }
    }

    /**
     * Posts an invoice of one or more item lines: one invoice row and, for every kind but
     * PROFORMA, one balanced journal entry whose revenue/purchase and stock/COGS lines are written
     * per item line. With dueDate null (postProInvoice) the row is the single-line form; otherwise
     * it also stores due_date and items_json (keys ItemName, Qty, UnitPrice, Discount), and with
     * several lines item_name joins the names, quantity is 1 and unit_price the gross total. It
     * returns the invoice row id from db.insert.
     */
    long postInvoiceLines(String date, String dueDate, String kind, String partyName, List<InvoiceLine> lines,
            boolean applyVat, boolean isCash, String cashBankAccountCode, String moadianTaxNo) {
        OrgProfile org = getActiveOrg();
        int orgId = org.id;
        SQLiteDatabase db = getWritableDatabase();
        int n = lines.size();
        long[] lineNet = new long[n];
        String[] itemKinds = new String[n];
        long[] itemUnitCosts = new long[n];
        long netAmount = 0, grossTotal = 0, discountTotal = 0;
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < n; i++) {
            InvoiceLine ln = lines.get(i);
            // unitPrice is a long, so quantity is widened and a large quantity times unitPrice is
            // computed in 64 bits and cannot overflow int.
            long grossAmount = ln.quantity * ln.unitPrice;
            // A negative discount counts as zero, and the net amount never goes below zero. For
            // example, quantity 3 at 1000 with discount 500 gives gross 3000 and net 2500.
            lineNet[i] = Math.max(0, grossAmount - Math.max(0, ln.discount));
            netAmount += lineNet[i];
            grossTotal += grossAmount;
            discountTotal += ln.discount;
            if (i > 0) names.append("، ");
            names.append(ln.itemName);

            // Find item details to know if it's goods or service
            itemKinds[i] = "SERVICE";
            // The item is matched by name, not code. If no row matches, kind stays SERVICE and
            // unit cost 0, which skips every stock update and COGS line below.
            Cursor itemCur = db.rawQuery("SELECT kind, unit_cost FROM inventory_items WHERE org_id = ? AND name = ?",
                    new String[]{String.valueOf(orgId), ln.itemName});
            if (itemCur.moveToFirst()) {
                itemKinds[i] = itemCur.getString(0);
                itemUnitCosts[i] = itemCur.getLong(1);
            }
            itemCur.close();
        }
        String itemName = names.toString();
        // VAT is a whole percentage of the net amount, rounded to the nearest unit. At rate 9, net
        // 2500 gives round(225.0) = 225, so the final amount is 2725.
        long taxAmount = (applyVat && org.defaultVatRate > 0)
                ? Math.round(netAmount * (org.defaultVatRate / 100.0))
                : 0;
        long finalAmount = netAmount + taxAmount;

        // An empty or null cash/bank code falls back to account 1201. The name is looked up once
        // and reused by each branch.
        String cashAccCode = (cashBankAccountCode != null && !cashBankAccountCode.isEmpty()) ? cashBankAccountCode : "1201";
        String cashAccName = getAccountNameByCode(cashAccCode);

        // Journal lines, stock updates and the invoice row commit as one unit. A failure anywhere
        // leaves none of them in the database.
        db.beginTransaction();
        try {
            long entryNo = 0;
            // A proforma leaves entryNo at 0, so its invoice row links to entry 0, and no stock
            // moves.
            if ("PROFORMA".equals(kind)) {
                // Proforma posts no journal entry
            } else if ("SALES".equals(kind)) {
                String summary = "فاکتور فروش " + (isCash ? "نقدی" : "نسیه") + " — " + partyName + " (" + itemName + ")";
                entryNo = insertEntryHeader(db, orgId, date, "SALES_INVOICE", summary);
                
                // Debit Bank or Customer
                String arCode = isCash ? cashAccCode : "1301";
                // With the numbers above, this line debits 2725 and the two credits below total
                // 2500 plus 225, so the entry balances.
                String arName = isCash ? cashAccName : getAccountNameByCode("1301");
                insertLineRaw(db, orgId, entryNo, arCode, arName, partyName,
                        finalAmount, 0, "جمع قابل پرداخت فاکتور فروش");

                // Credit Revenue accounts
                for (int i = 0; i < n; i++) {
                    String salesAccCode = "GOODS".equals(itemKinds[i]) ? "4201" : "4101";
                    // The revenue account depends on the item kind: 4201 for GOODS and 4101
                    // otherwise. It gets only the line's net amount, and VAT goes to its own line.
                    insertLineRaw(db, orgId, entryNo, salesAccCode, getAccountNameByCode(salesAccCode), partyName,
                            0, lineNet[i], "درآمد خالص فروش " + lines.get(i).itemName);
                }
                
                // The VAT line is written only when tax is positive, which avoids zero-amount
                // lines on VAT-free invoices.
                if (taxAmount > 0) {
                    insertLineRaw(db, orgId, entryNo, "2201", getAccountNameByCode("2201"), partyName,
                            0, taxAmount, "VAT " + org.defaultVatRate + "%");
                }
                
                // If Goods, issue from inventory & record COGS
                for (int i = 0; i < n; i++) {
                    if (!"GOODS".equals(itemKinds[i])) continue;
                    InvoiceLine ln = lines.get(i);
                    // Stock is decremented with no floor check, so selling more than is on hand
                    // leaves a negative quantity.
                    db.execSQL("UPDATE inventory_items SET quantity = quantity - ? WHERE org_id = ? AND name = ?",
                            new Object[]{ln.quantity, orgId, ln.itemName});
                    // COGS uses the stored unit cost, which the purchase branch overwrites with
                    // the latest purchase price. For example, 3 units at cost 600 gives 1800,
                    // posted as a debit to 5101 and a credit to 1401.
                    long cogs = itemUnitCosts[i] * ln.quantity;
                    // A zero cost writes no COGS pair, so an item never bought through a purchase
                    // invoice reduces stock without a cost entry.
                    if (cogs > 0) {
                        insertLineRaw(db, orgId, entryNo, "5101", getAccountNameByCode("5101"), partyName,
                                cogs, 0, "COGS — " + ln.itemName);
                        insertLineRaw(db, orgId, entryNo, "1401", getAccountNameByCode("1401"), "",
                                0, cogs, "Inventory Issue");
                    }
                }
            } else if ("SALES_RETURN".equals(kind)) {
                String summary = "برگشت از فروش — " + partyName + " (" + itemName + ")";
                entryNo = insertEntryHeader(db, orgId, date, "SALES_RETURN", summary);
                
                // Debit Sales Returns (contra revenue)
                for (int i = 0; i < n; i++) {
                    insertLineRaw(db, orgId, entryNo, "4102", getAccountNameByCode("4102"), partyName,
                            lineNet[i], 0, "برگشت فروش " + lines.get(i).itemName);
                }
                if (taxAmount > 0) {
                    insertLineRaw(db, orgId, entryNo, "2201", getAccountNameByCode("2201"), partyName,
                            taxAmount, 0, "VAT Reversal");
                }
                
                // Credit Bank or Customer receivable (cash/credit return)
                String arCode = isCash ? cashAccCode : "1301";
                // This mirrors the sales branch in reverse: contra-revenue plus VAT are debited
                // here, and the same final amount is credited back to the cash or receivable
                // account.
                String arName = getAccountNameByCode(arCode);
                insertLineRaw(db, orgId, entryNo, arCode, arName, partyName,
                        0, finalAmount, "تسویه برگشت از فروش");

                // Inventory returns to stock & record COGS reversal
                for (int i = 0; i < n; i++) {
                    if (!"GOODS".equals(itemKinds[i])) continue;
                    InvoiceLine ln = lines.get(i);
                    // A return puts the units back into stock, and the pair below undoes the COGS
                    // posting at the current unit cost.
                    db.execSQL("UPDATE inventory_items SET quantity = quantity + ? WHERE org_id = ? AND name = ?",
                            new Object[]{ln.quantity, orgId, ln.itemName});
                    long cogs = itemUnitCosts[i] * ln.quantity;
                    if (cogs > 0) {
                        insertLineRaw(db, orgId, entryNo, "1401", getAccountNameByCode("1401"), "",
                                cogs, 0, "بازگشت کالا به انبار");
                        insertLineRaw(db, orgId, entryNo, "5101", getAccountNameByCode("5101"), partyName,
                                0, cogs, "اصلاح بهای تمام‌شده");
                    }
                }
            } else {
                // Purchase Invoice
                String summary = "فاکتور خرید از " + partyName + " (" + itemName + ")";
                // Any kind other than PROFORMA, SALES or SALES_RETURN is posted as a purchase,
                // including misspelled kinds.
                entryNo = insertEntryHeader(db, orgId, date, "PURCHASE_INVOICE", summary);
                
                // Debit Inventory or Services Expenses
                for (int i = 0; i < n; i++) {
                    String purchaseAccCode = "GOODS".equals(itemKinds[i]) ? "1401" : "6201";
                    // Goods go to account 1401 and anything else to 6201. Input VAT then gets its
                    // own debit, so the line nets plus tax equal the single credit below.
                    insertLineRaw(db, orgId, entryNo, purchaseAccCode, getAccountNameByCode(purchaseAccCode), partyName,
                            lineNet[i], 0, "خرید " + lines.get(i).itemName);
                }
                
                if (taxAmount > 0) {
                    insertLineRaw(db, orgId, entryNo, "1151", getAccountNameByCode("1151"), partyName,
                            taxAmount, 0, "Input VAT " + org.defaultVatRate + "%");
                }
                
                // Credit Cash or Supplier
                String apCode = isCash ? cashAccCode : "2101";
                String apName = getAccountNameByCode(apCode);
                insertLineRaw(db, orgId, entryNo, apCode, apName, partyName,
                        0, finalAmount, "بستانکاری خرید از " + partyName);
                
                // If Goods, increase stock
                for (int i = 0; i < n; i++) {
                    if (!"GOODS".equals(itemKinds[i])) continue;
                    InvoiceLine ln = lines.get(i);
                    // A purchase both adds stock and replaces unit_cost with this line's unit
                    // price. Later sales and returns compute COGS from that last purchase price.
                    db.execSQL("UPDATE inventory_items SET quantity = quantity + ?, unit_cost = ? WHERE org_id = ? AND name = ?",
                            new Object[]{ln.quantity, ln.unitPrice, orgId, ln.itemName});
                }
            }

            // The invoice row is inserted last, inside the transaction, so it exists only when its
            // journal entry and stock changes were also written.
            ContentValues v = new ContentValues();
            v.put("org_id", orgId);
            v.put("kind", kind);
            v.put("date", date);
            v.put("party_name", partyName);
            v.put("item_name", itemName);
            v.put("quantity", n == 1 ? lines.get(0).quantity : 1);
            v.put("unit_price", n == 1 ? lines.get(0).unitPrice : grossTotal);
            v.put("discount_amount", discountTotal);
            v.put("tax_amount", taxAmount);
            v.put("total_amount", finalAmount);
            // Only cash invoices count as paid at posting. Credit invoices start at 0, and
            // settleCreditInvoice later fills in the outstanding amount.
            v.put("paid_amount", "PROFORMA".equals(kind) ? 0 : (isCash ? finalAmount : 0));
            v.put("payment_method", "PROFORMA".equals(kind) ? "PROFORMA" : (isCash ? "CASH" : "CREDIT"));
            // linked_entry_no ties the invoice to its journal entry, with 0 for proformas.
            v.put("linked_entry_no", entryNo);
            v.put("moadian_tax_no", moadianTaxNo == null ? "" : moadianTaxNo);
            if (dueDate != null) {
                JSONArray items = new JSONArray();
                for (InvoiceLine ln : lines) {
                    java.util.Map<String, Object> o = new java.util.LinkedHashMap<>();
                    o.put("ItemName", ln.itemName);
                    o.put("Qty", ln.quantity);
                    o.put("UnitPrice", ln.unitPrice);
                    o.put("Discount", ln.discount);
                    items.put(new JSONObject(o));
                }
                v.put("items_json", items.toString());
                v.put("due_date", dueDate);
            }
            // db.insert returns -1 on failure; the transaction is then left unmarked, so the
            // journal lines and stock changes above are rolled back with it.
            long invNo = db.insert("invoices", null, v);
            if (invNo != -1) db.setTransactionSuccessful();
            return invNo;
        } finally {
            db.endTransaction();
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // settle credit invoice records balanced settlement journal
    // ─────────────────────────────────────────────────────────────────
    public long settleCreditInvoice(long invoiceNo, String bankAccountCode) {
        // Settles a credit invoice's remaining balance through a treasury transfer. It returns the
        // journal entry number, -1 for an unknown invoice, and 0 when nothing is due.
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT kind, party_name, total_amount, paid_amount FROM invoices WHERE org_id = ? AND invoice_no = ?",
                new String[]{String.valueOf(orgId), String.valueOf(invoiceNo)});
        if (!cur.moveToFirst()) {
            cur.close();
            return -1;
        }
        String kind = cur.getString(0);
        String partyName = cur.getString(1);
        long totalAmount = cur.getLong(2);
        long paidAmount = cur.getLong(3);
        cur.close();

        // For example, total 2725 with 0 paid leaves 2725 due. An invoice that is already settled
        // or paid in cash gives 0 and stops here, as does a proforma, which has no ledger effect.
        long due = totalAmount - paidAmount;
        if (due <= 0 || "PROFORMA".equals(kind)) return 0;

        // Record settlement in treasury which also writes the balanced journal entry
        boolean isSales = "SALES".equals(kind);
        // SALES invoices settle as a receipt. Every other kind, including returns and purchases,
        // settles as a payment; a sales return's payment goes back to the customer's receivable.
        long journalNo = recordTreasuryTransfer(
                PersianUtils.todayIso(),
                isSales ? "RECEIPT" : "PAYMENT",
                partyName,
                bankAccountCode,
                due,
                "INV-" + invoiceNo,
                "تسویه کامل فاکتور #" + invoiceNo,
                isSales || "SALES_RETURN".equals(kind) ? "1301" : "2101"
        );
        
        // Mark invoice as settled (registering paid_amount = total_amount)
        ContentValues v = new ContentValues();
        // paid_amount is set to the full total, so a second call computes due = 0 and returns 0
        // without posting again.
        v.put("paid_amount", totalAmount);
        v.put("payment_method", "CASH");
        db.update("invoices", v, "org_id = ? AND invoice_no = ?",
                new String[]{String.valueOf(orgId), String.valueOf(invoiceNo)});
        return journalNo;
    }

    // ─────────────────────────────────────────────────────────────────
    // post treasury transfer receipt / payment with bank account selection
    // ─────────────────────────────────────────────────────────────────
    public long recordTreasuryTransfer(String date, String kind, String partyName,
                                        String bankCode, long amount, String refNo, String notes) {
        return recordTreasuryTransfer(date, kind, partyName, bankCode, amount, refNo, notes,
                "RECEIPT".equals(kind) ? "1301" : "2101");
    }

    /** As above, with partyCode the party-side account (1301 or 2101 above). */
    public long recordTreasuryTransfer(String date, String kind, String partyName,
                                        String bankCode, long amount, String refNo, String notes, String partyCode) {
        // Posts a receipt or payment entry between a bank account and a party-side account, then
        // logs it in treasury_receipts with a link to that entry.
        int orgId = getActiveOrgId();
        boolean isReceipt = "RECEIPT".equals(kind);

        // Find bank name for reference
        String bankName = getAccountNameByCode(bankCode);

        // Notes are appended to the summary only when they are present, so an empty or null note
        // adds no trailing separator.
        String summary = (isReceipt
                ? "رسید دریافت وجه از "
                : "دستور پرداخت وجه به ")
                + partyName
                + (notes != null && !notes.isEmpty() ? " — " + notes : "");

        // For a receipt, the bank account comes first and partyCode second. For a payment,
        // partyCode comes first and the bank second. Any kind other than RECEIPT is posted as a
        // payment.
        long entryNo = postDoubleEntryWithParty(
                date,
                isReceipt ? "RECEIPT" : "PAYMENT",
                summary,
                partyName,
                isReceipt ? bankCode : partyCode,
                isReceipt ? bankName : getAccountNameByCode(partyCode),
                isReceipt ? partyCode : bankCode,
                isReceipt ? getAccountNameByCode(partyCode) : bankName,
                amount
        );

        // The treasury row is inserted after the journal posting and outside any transaction in
        // this method.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("org_id", orgId);
        v.put("date", date);
        v.put("kind", kind);
        v.put("party_name", partyName);
        v.put("bank_code", bankCode);
        v.put("bank_name", bankName);
        v.put("amount", amount);
        v.put("ref_no", refNo == null ? "" : refNo);
        v.put("notes", notes == null ? "" : notes);
        v.put("linked_entry_no", entryNo);
        // The entry number is returned rather than the treasury row id, which is what
        // settleCreditInvoice passes back to its caller.
        db.insert("treasury_receipts", null, v);

        return entryNo;
    }

    // ─────────────────────────────────────────────────────────────────
    // add cheque received / paid with custom bank selection
    // ─────────────────────────────────────────────────────────────────
    public void addCheque(String chequeNo, String sayyadiId, String kind, String partyName,
                          String bankName, String dueDate, long amount) {
        // Records a cheque with status IN_PROGRESS and posts its journal entry. The entry is dated
        // today, not on the due date.
        int orgId = getActiveOrgId();
        String today = PersianUtils.todayIso();
        // Any kind other than RECEIVED is handled as an issued cheque.
        boolean received = "RECEIVED".equals(kind);

        String summary = received
                ? "دریافت چک / سند تجاری #" + chequeNo + " — " + partyName
                : "صدور چک / سند تجاری #" + chequeNo + " — " + partyName;

        // Post cheque movement: for received cheques, recognize Notes Receivable;
        // for issued cheques, reduce AP and credit Issued Cheque payable.
        postDoubleEntryWithParty(
                today,
                "TREASURY_CHEQUE",
                summary,
                partyName,
                received ? "1305" : "2101",
                received ? getAccountNameByCode("1305") : getAccountNameByCode("2101"),
                received ? "1301" : "2105",
                received ? getAccountNameByCode("1301") : getAccountNameByCode("2105"),
                amount
        );

        // The cheque row does not store the journal entry number, unlike invoices and treasury
        // transfers.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("org_id", orgId);
        v.put("cheque_no", chequeNo);
        v.put("sayyadi_id", sayyadiId == null ? "" : sayyadiId);
        v.put("kind", kind);
        v.put("party_name", partyName);
        v.put("bank_name", bankName);
        v.put("due_date", dueDate);
        v.put("amount", amount);
        // Every new cheque starts IN_PROGRESS with no endorsee, whatever its due date.
        v.put("status", "IN_PROGRESS");
        v.put("endorsed_to", "");
        db.insert("cheques", null, v);
    }

    /*
     * Stores and posts the app's bookkeeping in SQLite. Most business operations, such as cheque
     * status changes, stock adjustments, fixed asset purchases and payroll, first update their own
     * table and then post a balanced journal entry, scoped to the organisation returned by
     * getActiveOrgId. A separate personal-finance area keeps wallets, transactions and obligations
     * with their own currencies and no organisation scope. The dashboard methods read the journal back
     * to compute account-type balances, liquid cash and a running cash curve. Methods that write more
     * than one row mostly wrap the writes in a single SQLite transaction so they commit together.
     */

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
    public long getPersonalOpenObligationTotalInBase(Context ctx, String kind) {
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
        // The stored quantity never goes below zero, and the entry books only what moves.
        newQty = Math.max(0, newQty);
        int qtyDelta = newQty - oldQty;

        // A non-positive newUnitCost means keep the current cost. The same rule applies to
        // newSalePrice below, whose column is then left untouched.
        long useCost = newUnitCost > 0 ? newUnitCost : oldCost;

        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("quantity", newQty);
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
                String signedDelta = qtyDelta > 0
                        ? ("+" + qtyDelta)
                        : String.valueOf(qtyDelta);
                String desc = "تعدیل موجودی انبار (" + name + ") " + signedDelta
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

    /**
     * As a SQLiteOpenHelper it opens its connection lazily through getReadableDatabase or
     * getWritableDatabase, and close() releases it; restore depends on that close-and-reopen cycle.
     */

    /**
     * Inserts the asset under the active organisation with accumulated depreciation reset to 0;
     * with CONFLICT_REPLACE, a row that hits a unique constraint is replaced outright, including
     * its accumulated depreciation.
     */
    public void addFixedAsset(String code, String name, long cost, long salvage, int lifeMonths) {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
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
                ContentValues cv = new ContentValues();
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
        // backup. rawQuery only prepares the pragma: the cursor runs it when it is first moved.
        Cursor checkpoint = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
        checkpoint.moveToFirst();
        checkpoint.close();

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
        Cursor c = null;
        try {
            c = check.rawQuery("PRAGMA integrity_check", null);
            // integrity_check returns a single "ok" row for a healthy file and rows describing
            // problems otherwise, so only the first row needs checking.
            integrityOk = c.moveToFirst() && "ok".equalsIgnoreCase(c.getString(0));
        } finally {
            if (c != null) c.close();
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
    static long isoToEpochDay(String iso) {
        try {
            if (iso == null || iso.length() < 10)
                return System.currentTimeMillis() / 86_400_000L;
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return sdf.parse(iso.substring(0, 10)).getTime() / 86_400_000L;
        } catch (Exception e) {
            return System.currentTimeMillis() / 86_400_000L;
        }
    }

    /**
     * Returns -1 when no invoice has this number, returns the same number unchanged when the
     * invoice is not a PROFORMA, and otherwise deletes it and returns the new SALES invoice dated
     * today: from its stored items_json lines through postInvoiceLines, or from its single item
     * row through postProInvoice. Only whether the tax amount was positive is carried over, not
     * the amount itself, while the stored tax number is passed on.
     */
    public long convertProformaToSalesInvoice(long proformaId, boolean reportToMoadian, String taxReferenceNo) {
        int orgId = getActiveOrgId();
        SQLiteDatabase db = getWritableDatabase();

        String kind = "", party = "", item = "", taxNo = "", itemsJson = "", dueDate = "";
        int qty = 1;
        long price = 0, disc = 0, tax = 0;

        Cursor c = db.rawQuery(
                "SELECT kind, party_name, item_name, quantity, unit_price, discount_amount, tax_amount, moadian_tax_no, items_json, due_date FROM invoices WHERE org_id = ? AND invoice_no = ?",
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
            itemsJson = c.getString(8);
            dueDate = c.getString(9);
        } else {
            c.close();
            return -1;
        }
        c.close();

        if (!"PROFORMA".equals(kind))
            return proformaId;

        db.delete("invoices", "org_id = ? AND invoice_no = ?",
                new String[] { String.valueOf(orgId), String.valueOf(proformaId) });

        List<InvoiceLine> lines = new ArrayList<>();
        try {
            JSONArray items = new JSONArray(itemsJson);
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                lines.add(new InvoiceLine(o.getString("ItemName"), o.getInt("Qty"), o.getLong("UnitPrice"), o.optLong("Discount")));
            }
        } catch (Exception e) {
            lines.clear();
        }
        if (!lines.isEmpty())
            return postInvoiceLines(PersianUtils.todayIso(), dueDate, "SALES", party, lines, tax > 0, reportToMoadian,
                    taxReferenceNo, taxNo);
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
        ContentValues cv = new ContentValues();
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
    public long getCategorySpentRecent30Days(Context ctx, String category, String targetCurr) {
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
                sum += I18n.convertCurrency(ctx, amt, currency, targetCurr);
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
        ContentValues cv = new ContentValues();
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

        // A withdrawal takes at most what the box holds; for example, saved 500 minus 800 moves
        // 500 to the wallet and stores 0.
        if (!isDeposit) amountInBoxCurr = Math.min(amountInBoxCurr, currentSaved);
        String wCurr = getWalletCurrency(walletName);
        long amountInWalletCurr = I18n.convertCurrency(appContext, amountInBoxCurr, boxCurr, wCurr);

        long newSaved = isDeposit ? (currentSaved + amountInBoxCurr) : currentSaved - amountInBoxCurr;

        // The box update and the wallet transaction commit together; if the insert throws,
        // endTransaction runs without the success flag and the balance change is rolled back.
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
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
    public long getPersonalTotalSavingsBoxesInBase(Context ctx) {
        String base = I18n.getPersonalBaseCurrency(ctx);
        long total = 0L;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT saved_amount, currency FROM personal_savings_boxes", null);
        while (c.moveToNext()) {
            total += I18n.convertCurrency(ctx, c.getLong(0), c.getString(1), base);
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
        long installment = Math.max(1L, Math.round((double) tPayback / tInstallments));
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("bank_name", bankName == null ? "" : bankName);
        cv.put("principal_amount", totalAmount);
        cv.put("total_payback", tPayback);
        cv.put("installment_amount", installment);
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
        long installment = c.getLong(2);
        int total = c.getInt(3);
        int paid = c.getInt(4);
        String curr = c.getString(5);
        c.close();

        if (paid >= total)
            return false;

        String wCurr = getWalletCurrency(walletName);
        long amtInWCurr = I18n.convertCurrency(appContext, installment, curr, wCurr);

        db.beginTransaction();
        try {
            insertPersonalTxRaw(db, PersianUtils.todayIso(), "EXPENSE", walletName, "اقساط و تسهیلات بانکی", amtInWCurr,
                    wCurr, title + (bank.isEmpty() ? "" : " (" + bank + ")") + " — قسط " + (paid + 1) + " از " + total);

            ContentValues cv = new ContentValues();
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
    public long getPersonalRemainingLoansInBase(Context ctx) {
        String base = I18n.getPersonalBaseCurrency(ctx);
        long remaining = 0L;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT installment_amount, total_installments, paid_installments, currency FROM personal_bank_loans",
                null);
        while (c.moveToNext()) {
            long installment = c.getLong(0);
            int rem = Math.max(0, c.getInt(1) - c.getInt(2));
            if (rem > 0) {
                remaining += I18n.convertCurrency(ctx, installment * rem, c.getString(3), base);
            }
        }
        c.close();
        return remaining;
    }

    /**
     * Prices each holding with its rate to TOMAN and rounds per asset, then converts the combined
     * TOMAN sum once into the personal base currency.
     */
    public long getPersonalTotalInvestmentsInBase(Context ctx) {
        String base = I18n.getPersonalBaseCurrency(ctx);
        long totalToman = 0L;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT asset, qty FROM personal_investments", null);
        while (c.moveToNext()) {
            String asset = c.getString(0);
            double qty = c.getDouble(1);
            double rate = I18n.getRateToToman(ctx, asset);
            totalToman += Math.round(qty * rate);
        }
        c.close();
        return I18n.convertCurrency(ctx, totalToman, "TOMAN", base);
    }

    /** Records one personal holding: asset code, quantity and average buy price in Toman. */
    public void addPersonalInvestment(String asset, double qty, long avgBuyToman, String note) {
        ContentValues v = new ContentValues();
        v.put("asset", asset);
        v.put("qty", qty);
        v.put("avg_buy_toman", avgBuyToman);
        v.put("note", note == null ? "" : note);
        getWritableDatabase().insert("personal_investments", null, v);
    }

    /** Records an open split bill; membersCsv holds the members joined with "، ". */
    public void addSplitExpense(String title, long totalAmount, String currency, String membersCsv) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("total_amount", totalAmount);
        v.put("currency", currency);
        v.put("members_csv", membersCsv);
        v.put("settled", 0);
        getWritableDatabase().insert("personal_split_expenses", null, v);
    }

    public void setSplitExpenseSettled(int id) {
        ContentValues v = new ContentValues();
        v.put("settled", 1);
        getWritableDatabase().update("personal_split_expenses", v, "id = ?", new String[]{String.valueOf(id)});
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
