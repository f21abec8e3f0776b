/*
 * Seeds a newly created organisation with sample accounting data: default parties, catalogue
 * items, balanced journal entries, the formal invoice rows that point back to their entries, a
 * received cheque and one fixed asset. Each journal entry is written as a header first, and its
 * returned number is passed to every line and to the matching invoices row through
 * linked_entry_no. All rows are scoped by the same orgId and dated with one shared date string.
 */
package online.syvero.accounting;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalAccountingDb extends SQLiteOpenHelper {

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
}
