package online.syvero.accounting;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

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
        this(context, online.syvero.accounting.SyveroIdAuthManager.getUserScopedDbName(context));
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
}
