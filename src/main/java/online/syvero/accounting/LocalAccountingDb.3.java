/*
 * Seeds per-organisation starting data into a local SQLite accounting store: a fixed chart of
 * accounts and a small set of sample customer and supplier parties, with labels chosen by country
 * code. Both helpers take an already open database from the caller and write rows keyed by org_id
 * into the accounts and parties tables. Account seeding can be repeated because inserts that hit a
 * constraint are ignored. Party seeding instead checks whether any party exists and then does all
 * or nothing.
 */
package online.syvero.accounting;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class LocalAccountingDb extends SQLiteOpenHelper {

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
}
