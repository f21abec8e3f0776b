/*
 * Builds invoice, trial balance, payslip, party statement and personal wealth reports as Android
 * view trees that are never shown on screen, renders each to a single-page PDF, or writes the
 * trial balance and personal transactions as UTF-8 CSV, then hands the file to a share chooser.
 * Each public export reads the active organisation or the personal base currency, queries SQLite
 * directly, assembles boxes, text lines and four-column rows, and then calls writeViewToPdf and
 * shareFile in that order. No state is kept between calls. Every export catches its own exceptions
 * and shows them as a toast instead of throwing to the caller.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static entry points and helpers; callers pass the Activity, which serves as the
 * Context for every view built and for the share chooser.
 */
public final class PdfReportEngine {

    /**
     * The private constructor keeps callers from creating instances, so every call goes through
     * the static methods.
     */
    private PdfReportEngine() {}

    /**
     * Offers a finished export file to other apps; it is called last by every export below, after
     * the file has been written and closed.
     */
    public static void shareFile(Activity ctx, File file, String title) {
        try {
            // The file is exposed through a content Uri rather than a raw path, so the receiving
            // app needs the read grant added below.
            Uri uri = SyveroFileProvider.uriForFile(ctx, file);
            Intent si = new Intent(Intent.ACTION_SEND);
            // The MIME type is chosen by file extension and defaults to a generic binary type. For
            // example, "x.csv" gets text/csv and any other extension gets
            // application/octet-stream.
            String mime = "application/octet-stream";
            if (file.getName().endsWith(".pdf")) mime = "application/pdf";
            else if (file.getName().endsWith(".csv")) mime = "text/csv";
            si.setType(mime);
            si.putExtra(Intent.EXTRA_STREAM, uri);
            si.putExtra(Intent.EXTRA_SUBJECT, title);
            // Without this flag the receiving app would get the Uri but could not open the stream
            // behind it.
            si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(Intent.createChooser(si, title));
        } catch (Exception e) {
            // If building the Uri or starting the chooser fails, the file still exists on disk, so
            // the user is shown its absolute path instead of an error.
            Toast.makeText(ctx, I18n.t(ctx, "فایل ذخیره شد: ", "Saved: ") + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renders an unattached view tree into a one-page PDF in the export directory and returns that
     * file. The page is as tall as the content needs, so long reports are never split across
     * pages.
     */
    private static File writeViewToPdf(Activity ctx, LinearLayout layout, String filename, int width) throws Exception {
        // The width is fixed exactly, while the height is left unspecified so the layout can grow
        // to whatever its rows measure.
        int specW = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int specH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(specW, specH);
        // The page height is the measured height with 842 as the minimum. For example, content
        // measuring 600 still gets an 842-high page, and content measuring 1500 gets a 1500-high
        // page.
        int height = Math.max(842, layout.getMeasuredHeight());
        // The views were never attached to a window, so they must be measured and laid out by hand
        // before drawing; otherwise they would have no size or position and would draw nothing.
        layout.layout(0, 0, width, height);

        PdfDocument doc = new PdfDocument();
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(width, height, 1).create();
        // The page size matches the laid-out view exactly, so the canvas is drawn at one view
        // pixel per PDF unit.
        PdfDocument.Page page = doc.startPage(pi);
        layout.draw(page.getCanvas());
        doc.finishPage(page);

        File out = new File(SyveroFileProvider.getExportDir(ctx), filename);
        // FileOutputStream replaces any existing file of the same name, so exporting again with
        // the same filename overwrites the earlier export.
        FileOutputStream fos = new FileOutputStream(out);
        doc.writeTo(fos);
        fos.flush();
        fos.close();
        // The document is closed only after its bytes have been written, which releases the native
        // resources held by PdfDocument.
        doc.close();
        return out;
    }

    /**
     * Reads one invoice row for the active organisation and lays it out as a header, a
     * counterparty box, an item table with discount, tax and total rows, an optional
     * amount-in-words box and two signature columns, then exports and shares the result. If no row
     * matches, it returns without creating a file or showing any message.
     */
    public static void exportAndShareInvoicePdf(Activity ctx, LocalAccountingDb db, long invoiceNo) {
        try {
            LocalAccountingDb.OrgProfile org = db.getActiveOrg();
            String cu = I18n.currencyUnit(ctx, org.baseCurrency);
            I18n.CountryPreset preset = I18n.presetForCountry(org.countryCode);

            SQLiteDatabase rdb = db.getReadableDatabase();
            // The org_id filter keeps invoice numbers from other organisations in the same
            // database from matching.
            Cursor c = rdb.rawQuery("SELECT invoice_no, kind, date, party_name, item_name, quantity, unit_price, discount_amount, tax_amount, total_amount, paid_amount, payment_method, linked_entry_no, moadian_tax_no, items_json FROM invoices WHERE org_id = ? AND invoice_no = ?", new String[]{String.valueOf(org.id), String.valueOf(invoiceNo)});
            if (!c.moveToFirst()) { c.close(); return; }
            String kind = c.getString(1);
            String origDate = c.getString(2);
            String party = c.getString(3);
            String item = c.getString(4);
            int qty = c.getInt(5);
            long unitPrice = c.getLong(6);
            long discount = c.getLong(7);
            long tax = c.getLong(8);
            long total = c.getLong(9);
            long paid = c.getLong(10);
            long linkedEntry = c.getLong(12);
            String moadianTaxNo = c.getString(13);
            // items_json holds the lines of a multi-line invoice. When it is empty, the single-item
            // fallback below builds the table from the item columns.
            String itemsJsonStr = c.getString(14);
            c.close();

            boolean isRtl = I18n.isRtl(ctx);
            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            // Setting the direction on the root is inherited by the child views, so boxes and text
            // lines follow the locale's reading order.
            root.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(36, 36, 36, 40);

            LinearLayout head = new LinearLayout(ctx);
            head.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable headGd = new GradientDrawable();
            headGd.setColor(Color.parseColor("#090C16"));
            headGd.setCornerRadius(14f);
            head.setBackground(headGd);
            head.setPadding(24, 20, 24, 20);

            // The title depends on the stored kind. PROFORMA, SALES and SALES_RETURN each get
            // their own title, and any other value, including null, is labelled as a purchase
            // invoice.
            String titleLabel;
            if ("PROFORMA".equals(kind)) titleLabel = I18n.t(ctx, "پیش‌فاکتور رسمی فروش کالا و خدمات", "OFFICIAL PROFORMA INVOICE / QUOTE");
            else if ("SALES".equals(kind)) titleLabel = I18n.t(ctx, "صورتحساب رسمی فروش کالا و خدمات", "OFFICIAL COMMERCIAL INVOICE");
            else if ("SALES_RETURN".equals(kind)) titleLabel = I18n.t(ctx, "صورتحساب برگشت از فروش", "SALES CREDIT NOTE");
            else titleLabel = I18n.t(ctx, "صورتحساب خرید کالا و خدمات", "PURCHASE INVOICE");

            head.addView(pdfText(ctx, org.name + "  —  " + titleLabel, 15f, "#C2FB51", true));
            // The stored date is reformatted for the organisation's calendar type before it is
            // printed.
            String invoiceDate = PersianUtils.formatDateForCalendar(ctx, origDate, org.calendarType);
            head.addView(pdfText(ctx, I18n.t(ctx, "شماره فاکتور: ", "Invoice #: ") + PersianUtils.fmt(ctx, invoiceNo) + "   |   " + I18n.t(ctx, "تاریخ: ", "Date: ") + invoiceDate + "   |   " + I18n.t(ctx, "کشور/ارز: ", "Jurisdiction: ") + org.countryCode + " · " + org.baseCurrency + "   |   " + I18n.t(ctx, "سند دفترکل: #", "Journal: #") + PersianUtils.fmt(ctx, linkedEntry), 10.8f, "#E2E8F0", false));

            // The tax line appears only when the organisation tax number or the per-invoice
            // reference is non-empty. A missing organisation number is shown as a dash, so the
            // reference can still appear on its own.
            if (!org.taxRegNo.isEmpty() || (moadianTaxNo != null && !moadianTaxNo.isEmpty())) {
                head.addView(pdfText(ctx, preset.taxIdLabel(ctx) + ": " + (org.taxRegNo.isEmpty() ? "—" : org.taxRegNo) + (moadianTaxNo != null && !moadianTaxNo.isEmpty() ? "   |   Ref: " + moadianTaxNo : ""), 10.2f, "#94A3B8", false));
            }
            root.addView(head);

            LinearLayout customerBox = borderedPdfBox("#F8FAFC", "#CBD5E1", ctx);
            customerBox.addView(pdfText(ctx, I18n.t(ctx, "مشخصات طرف‌حساب: ", "Counterparty: ") + party, 12.2f, "#0F172A", true));
            // Settlement is judged by comparing paid with total, and any overpayment counts as
            // paid in full. For example, a total of 1000 with 400 paid shows a balance due of 600,
            // while 1000 paid against a total of 900 shows Paid in Full.
            String bal = I18n.t(ctx, "وضعیت تسویه: ", "Settlement: ") + (paid >= total ? I18n.t(ctx, "تسویه‌شده کامل", "Paid in Full") : I18n.t(ctx, "مانده تسویه‌نشده: ", "Balance Due: ") + PersianUtils.fmt(ctx, total - paid) + " " + cu);
            customerBox.addView(pdfText(ctx, bal, 10.8f, "#334155", false));
            root.addView(customerBox);

            LinearLayout itemsBox = borderedPdfBox("#FFFFFF", "#94A3B8", ctx);
            itemsBox.addView(pdfRow(ctx, I18n.t(ctx, "شرح کالا یا خدمات", "Item / Service"), I18n.t(ctx, "تعداد", "Qty"), I18n.t(ctx, "فی واحد (" , "Unit (") + cu + ")", I18n.t(ctx, "مبلغ کل (" , "Total (") + cu + ")", true, "#E2E8F0", isRtl));

            // This flag becomes true as soon as a non-empty JSON array is found. If an exception
            // interrupts the loop, rows already added stay and the single-item fallback row is not
            // added.
            boolean itemRowsShown = false;
            try {
                if (itemsJsonStr != null && itemsJsonStr.trim().startsWith("[")) {
                    JSONArray ja = new JSONArray(itemsJsonStr);
                    if (ja.length() > 0) {
                        itemRowsShown = true;
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject o = ja.optJSONObject(i);
                            if (o == null) continue;
                            // Each key is tried in two spellings, and the invoice's own item name
                            // is the last fallback. For example, an object with only "name":"Pen"
                            // uses Pen, and an empty object uses the invoice item column.
                            String iName = o.optString("ItemName", o.optString("name", item));
                            // Quantity is never below 1. A missing value, 0 or a negative value in
                            // the JSON all print as 1.
                            int iQty = Math.max(1, o.optInt("Qty", o.optInt("qty", 1)));
                            long iUnit = o.optLong("UnitPrice", o.optLong("unit_price", 0L));
                            long iDisc = o.optLong("Discount", o.optLong("discount", 0L));
                            // The line total is quantity times unit price minus the line discount,
                            // clamped at zero. For example, 3 at 200 with a discount of 100 gives
                            // 500, and a discount of 800 on the same line gives 0.
                            long iLineTotal = Math.max(0, (iQty * iUnit) - iDisc);

                            // Rows alternate between white and a pale grey by even and odd index.
                            String rowBg = (i % 2 == 0) ? "#FFFFFF" : "#F8FAFC";
                            itemsBox.addView(pdfRow(ctx, (i + 1) + ". " + iName, PersianUtils.fmt(ctx, iQty), PersianUtils.fmt(ctx, iUnit), PersianUtils.fmt(ctx, iLineTotal), false, rowBg, isRtl));
                        }
                    }
                }
            } catch (Exception ex) {
                // A malformed item array is only logged, so the invoice is still produced with
                // whatever rows were added before the failure.
                Log.w("SyveroPdf", "items_json PDF error: " + ex.getMessage());
            }

            if (!itemRowsShown) {
                // When no JSON rows were shown, one row is built from the invoice's own item,
                // quantity and unit price, and the product is computed as a long.
                long legacySubtotal = qty * unitPrice;
                itemsBox.addView(pdfRow(ctx, item, PersianUtils.fmt(ctx, qty), PersianUtils.fmt(ctx, unitPrice), PersianUtils.fmt(ctx, legacySubtotal), false, "#FFFFFF", isRtl));
            }
            
            // Discount and tax rows are added only when their stored amounts are positive, so a
            // zero-tax invoice has no VAT row.
            if (discount > 0) {
                itemsBox.addView(pdfRow(ctx, I18n.t(ctx, "تخفیف تجاری", "Commercial Discount"), "—", "—", "−" + PersianUtils.fmt(ctx, discount), false, "#FFFBEB", isRtl));
            }
            if (tax > 0) {
                // The percentage printed is the organisation's default VAT rate, while the amount
                // is the invoice's stored tax, so the two come from different sources.
                itemsBox.addView(pdfRow(ctx, I18n.t(ctx, "مالیات بر ارزش افزوده (", "VAT / Tax (") + org.defaultVatRate + "%)", org.defaultVatRate + "%", "—", PersianUtils.fmt(ctx, tax), false, "#F0FDF4", isRtl));
            }
            // The payable row prints the stored total as it is; it is not recomputed from the rows
            // above.
            itemsBox.addView(pdfRow(ctx, I18n.t(ctx, "مبلغ نهایی قابل پرداخت", "Net Payable Total"), "", "", PersianUtils.fmt(ctx, total) + " " + cu, true, "#CCFBF1", isRtl));
            root.addView(itemsBox);

            // Total written out in words for rial invoices
            if ("IRR".equals(org.baseCurrency) && I18n.isPersian(ctx)) {
                LinearLayout numWordsBox = borderedPdfBox("#F0FDFA", "#0D9488", ctx);
                String words = PersianUtils.numberToWords(total);
                numWordsBox.addView(pdfText(ctx, "مبلغ به حروف: " + words + " ریال", 11.2f, "#0F766E", true));
                numWordsBox.addView(pdfText(ctx, "(" + PersianUtils.rialAmountHelperText(total) + ")", 10.2f, "#334155", false));
                root.addView(numWordsBox);
            }

            // The footer is a horizontal row holding the issuer signature column and the
            // counterparty signature column.
            LinearLayout footer = new LinearLayout(ctx);
            footer.setOrientation(LinearLayout.HORIZONTAL);
            footer.setPadding(0, 20, 0, 0);

            LinearLayout issuerSignCol = borderedPdfBox("#F8FAFC", "#CBD5E1", ctx);
            issuerSignCol.addView(pdfText(ctx, org.name + "\n\n\n" + I18n.t(ctx, "مهر و امضای صادرکننده ✓", "Authorized Signature & Stamp ✓"), 10.2f, "#475569", true));

            LinearLayout partySignCol = borderedPdfBox("#F8FAFC", "#CBD5E1", ctx);
            partySignCol.addView(pdfText(ctx, party + "\n\n\n.........................................", 10.2f, "#475569", true));

            // Both columns share one LayoutParams with width 0 and weight 1, so each takes half of
            // the footer width. Passing these params to addView replaces the full-width params set
            // in borderedPdfBox.
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            slp.setMargins(6, 4, 6, 4);
            footer.addView(issuerSignCol, slp);
            footer.addView(partySignCol, slp);
            root.addView(footer);

            // The file name includes the country code and invoice number, so exporting the same
            // invoice again overwrites the earlier file.
            String fn = "Syvero-Invoice-" + org.countryCode + "-" + invoiceNo + ".pdf";
            // The invoice is drawn 794 units wide.
            File out = writeViewToPdf(ctx, root, fn, 794);
            shareFile(ctx, out, "Invoice #" + invoiceNo + " — " + org.name);

        } catch (Exception e) {
            Toast.makeText(ctx, "PDF Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prints summary totals by account type and a table of every account with activity for the
     * active organisation. The last row sums debits and credits and flags whether the two sides
     * match.
     */
    public static void exportAndShareTrialBalancePdf(Activity ctx, LocalAccountingDb db) {
        try {
            LocalAccountingDb.OrgProfile org = db.getActiveOrg();
            String cu = I18n.currencyUnit(ctx, org.baseCurrency);
            boolean isRtl = I18n.isRtl(ctx);

            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(32, 32, 32, 36);

            LinearLayout head = borderedPdfBox("#0F172A", "#0F172A", ctx);
            head.addView(pdfText(ctx, org.name + "  —  " + I18n.t(ctx, "تراز آزمایشی و صورت سود و زیان", "Trial Balance & P&L Statement"), 14.5f, "#2DD4BF", true));
            head.addView(pdfText(ctx, I18n.t(ctx, "کشور: ", "Country: ") + org.countryCode + "   |   " + I18n.t(ctx, "ارز پایه: ", "Base Currency: ") + org.baseCurrency + "   |   " + I18n.t(ctx, "تاریخ گزارش: ", "As of: ") + PersianUtils.formatDateForCalendar(ctx, PersianUtils.todayIso(), org.calendarType), 10.8f, "#E2E8F0", false));
            root.addView(head);

            // These four totals come from separate getTypeBalance calls, not from the table query
            // below, so the summary and the table are computed independently.
            long totalRev = db.getTypeBalance("REVENUE");
            long totalExp = db.getTypeBalance("EXPENSE");
            long totalAss = db.getTypeBalance("ASSET");
            long totalLib = db.getTypeBalance("LIABILITY");

            LinearLayout summary = borderedPdfBox("#F0FDFA", "#0D9488", ctx);
            summary.addView(pdfText(ctx,
                    I18n.t(ctx, "دارایی‌ها: ", "Assets: ") + PersianUtils.fmt(ctx, totalAss) + " " + cu + "   |   " +
                    I18n.t(ctx, "بدهی‌ها: ", "Liabilities: ") + PersianUtils.fmt(ctx, totalLib) + " " + cu + "\n" +
                    I18n.t(ctx, "جمع درآمد: ", "Revenue: ") + PersianUtils.fmt(ctx, totalRev) + " " + cu + "   |   " +
                    I18n.t(ctx, "جمع هزینه: ", "Expenses: ") + PersianUtils.fmt(ctx, totalExp) + " " + cu + "   |   " +
                    I18n.t(ctx, "سود خالص: ", "Net Profit: ") + PersianUtils.fmt(ctx, totalRev - totalExp) + " " + cu,
                    10.8f, "#0F172A", true));
            root.addView(summary);

            LinearLayout tblBox = borderedPdfBox("#FFFFFF", "#94A3B8", ctx);
            tblBox.addView(pdfRow(ctx, I18n.t(ctx, "کد و نام سرفصل حساب", "Account"), I18n.t(ctx, "طبقه", "Type"), I18n.t(ctx, "بدهکار", "Debit"), I18n.t(ctx, "بستانکار", "Credit"), true, "#E2E8F0", isRtl));

            SQLiteDatabase rdb = db.getReadableDatabase();
            // The LEFT JOIN with COALESCE gives zero sums for accounts that have no lines, and the
            // HAVING clause then drops accounts whose debit and credit sums are both zero.
            // Accounts are sorted by code.
            Cursor cur = rdb.rawQuery("SELECT a.code, a.name, a.type, COALESCE(SUM(l.debit),0), COALESCE(SUM(l.credit),0) FROM accounts a LEFT JOIN journal_lines l ON l.org_id = a.org_id AND l.account_code = a.code WHERE a.org_id = ? GROUP BY a.code HAVING (COALESCE(SUM(l.debit),0) > 0 OR COALESCE(SUM(l.credit),0) > 0) ORDER BY a.code ASC", new String[]{String.valueOf(org.id)});
            // dSum and cSum collect column totals for the closing row, and rCount drives the
            // alternating row colour.
            long dSum = 0, cSum = 0, rCount = 0;
            while (cur.moveToNext()) {
                long dr = cur.getLong(3), cr = cur.getLong(4);
                dSum += dr; cSum += cr;
                String rowBg = (rCount % 2 == 0) ? "#FFFFFF" : "#F8FAFC";
                // Account codes are passed through digit localisation, while names are printed
                // unchanged.
                tblBox.addView(pdfRow(ctx, PersianUtils.localizeDigits(ctx, cur.getString(0)) + " — " + cur.getString(1), PersianUtils.accountTypeLocalized(ctx, cur.getString(2)), PersianUtils.fmt(ctx, dr), PersianUtils.fmt(ctx, cr), false, rowBg, isRtl));
                rCount++;
            }
            cur.close();
            // The check mark appears only when total debits equal total credits exactly; any
            // difference shows "!". For example, 12000 against 12000 prints the check, and 12000
            // against 11950 prints "!".
            tblBox.addView(pdfRow(ctx, I18n.t(ctx, "جمع کل تراز آزمایشی", "Total Trial Balance"), (dSum == cSum ? "✓ OK" : "!"), PersianUtils.fmt(ctx, dSum), PersianUtils.fmt(ctx, cSum), true, "#CCFBF1", isRtl));
            root.addView(tblBox);

            String dateStr = PersianUtils.todayIso();
            // The file is named by country and today's date, so a second export on the same day
            // overwrites the first.
            String fn = "Syvero-TrialBalance-" + org.countryCode + "-" + dateStr + ".pdf";
            File out = writeViewToPdf(ctx, root, fn, 794);
            shareFile(ctx, out, org.name + " — Trial Balance PDF");

        } catch (Exception e) {
            Toast.makeText(ctx, "PDF Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes every account of the active organisation, including accounts with no lines, as one
     * CSV row with debit, credit and a signed net balance.
     */
    public static void exportAndShareTrialBalanceCsv(Activity ctx, LocalAccountingDb db) {
        try {
            LocalAccountingDb.OrgProfile org = db.getActiveOrg();
            StringBuilder csv = new StringBuilder();
            // A byte order mark is written first so spreadsheet programs read the UTF-8 text,
            // including Persian names, with the correct encoding.
            csv.append('\ufeff');
            csv.append("Company,Country,Currency,AccountCode,AccountName,Type,Debit,Credit,NetBalance\n");
            SQLiteDatabase rdb = db.getReadableDatabase();
            // Unlike the PDF query, there is no HAVING clause here, so accounts without activity
            // appear with 0 debit and 0 credit.
            Cursor c = rdb.rawQuery("SELECT a.code, a.name, a.type, COALESCE(SUM(l.debit),0), COALESCE(SUM(l.credit),0) FROM accounts a LEFT JOIN journal_lines l ON l.org_id = a.org_id AND l.account_code = a.code WHERE a.org_id = ? GROUP BY a.code ORDER BY a.code ASC", new String[]{String.valueOf(org.id)});
            while (c.moveToNext()) {
                String type = c.getString(2);
                long dr = c.getLong(3), cr = c.getLong(4);
                // Net follows the normal side of each account type: debit minus credit for ASSET
                // and EXPENSE, credit minus debit for every other type. For example, a LIABILITY
                // with 200 debit and 700 credit gives 500, and an ASSET with the same sums gives
                // −500.
                long net = ("ASSET".equals(type) || "EXPENSE".equals(type)) ? dr - cr : cr - dr;
                // Only the company and account name fields are quoted, and their double quotes
                // become apostrophes so a quote inside a name cannot end the field early.
                csv.append("\"").append(org.name.replace("\"", "'")).append("\",")
                   .append(org.countryCode).append(",")
                   .append(org.baseCurrency).append(",")
                   .append(c.getString(0)).append(",\"")
                   .append(c.getString(1).replace("\"", "'")).append("\",")
                   .append(type).append(",")
                   .append(dr).append(",")
                   .append(cr).append(",")
                   .append(net).append("\n");
            }
            c.close();
            File out = new File(SyveroFileProvider.getExportDir(ctx), "Syvero-TrialBalance-" + org.countryCode + "-" + PersianUtils.todayIso() + ".csv");
            FileOutputStream fos = new FileOutputStream(out);
            // The text is encoded as UTF-8 bytes to match the byte order mark written at the
            // start.
            fos.write(csv.toString().getBytes("UTF-8"));
            fos.flush();
            fos.close();
            shareFile(ctx, out, org.name + " — CSV");
        } catch (Exception e) {
            Toast.makeText(ctx, "CSV Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes all personal transactions as CSV, highest id first. Each amount appears both in its
     * wallet's currency and converted to the personal base currency.
     */
    public static void exportAndSharePersonalCsv(Activity ctx, LocalAccountingDb db) {
        try {
            String basePfCurrency = I18n.getPersonalBaseCurrency(ctx);
            StringBuilder csv = new StringBuilder();
            csv.append('\ufeff');
            // The header names the base currency inside the converted column's title, so the file
            // records which currency those figures are in.
            csv.append("Date,Type,Wallet,Category,Amount,WalletCurrency,ConvertedAmount(").append(basePfCurrency).append("),Note\n");
            SQLiteDatabase rdb = db.getReadableDatabase();
            Cursor c = rdb.rawQuery("SELECT date, kind, wallet_name, category, amount, currency, note FROM personal_transactions ORDER BY id DESC", null);
            while (c.moveToNext()) {
                long tAmount = c.getLong(4);
                String txCurrency = c.getString(5);
                // Each row is converted separately from its own transaction currency to the base
                // currency.
                long convertedAmount = I18n.convertCurrency(ctx, tAmount, txCurrency, basePfCurrency);
                // Wallet, category and note are quoted with double quotes replaced by apostrophes.
                // A null note becomes an empty quoted field.
                csv.append(c.getString(0)).append(",")
                   .append(c.getString(1)).append(",\"")
                   .append(c.getString(2).replace("\"", "'")).append("\",\"")
                   .append(c.getString(3).replace("\"", "'")).append("\",")
                   .append(tAmount).append(",")
                   .append(txCurrency).append(",")
                   .append(convertedAmount).append(",\"")
                   .append(c.getString(6) == null ? "" : c.getString(6).replace("\"", "'")).append("\"\n");
            }
            c.close();
            // The file name has no organisation part, because personal transactions are read
            // without any org filter.
            File out = new File(SyveroFileProvider.getExportDir(ctx), "Syvero-PersonalFinance-" + PersianUtils.todayIso() + ".csv");
            FileOutputStream fos = new FileOutputStream(out);
            fos.write(csv.toString().getBytes("UTF-8"));
            fos.flush();
            fos.close();
            shareFile(ctx, out, I18n.t(ctx, "خروجی اکسل حسابداری شخصی", "Personal Finance CSV"));
        } catch (Exception e) {
            Toast.makeText(ctx, "CSV Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lays out a payslip from values supplied by the caller. The organisation supplies only the
     * name and currency unit, and net is printed as passed, not computed from basePay and
     * deductions.
     */
    public static void exportAndSharePayslipPdf(Activity ctx, LocalAccountingDb db, String monthYear, String empName, long basePay, long deductions, long net, long slipId) {
        try {
            LocalAccountingDb.OrgProfile org = db.getActiveOrg();
            String cu = I18n.currencyUnit(ctx, org.baseCurrency);
            boolean isRtl = I18n.isRtl(ctx);

            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(32, 32, 32, 36);

            LinearLayout head = borderedPdfBox("#0F172A", "#0F172A", ctx);
            head.addView(pdfText(ctx, org.name + "  —  " + I18n.t(ctx, "فیش رسمی حقوق و مزایا", "Official Payslip"), 14.0f, "#2DD4BF", true));
            // The slip id appears in the header and in the file name, so exporting the same slip
            // again overwrites its file.
            head.addView(pdfText(ctx, I18n.t(ctx, "دوره: ", "Period: ") + monthYear + "   |   #" + PersianUtils.fmt(ctx, slipId), 11.0f, "#E2E8F0", false));
            root.addView(head);

            LinearLayout mainBox = borderedPdfBox("#F8FAFC", "#94A3B8", ctx);
            mainBox.addView(pdfText(ctx, I18n.t(ctx, "نام پرسنل: ", "Employee: ") + empName, 13.0f, "#0F172A", true));
            // The third column is left empty in every row, so this table uses only the component,
            // sign and amount cells.
            mainBox.addView(pdfRow(ctx, I18n.t(ctx, "شرح آیتم", "Component"), I18n.t(ctx, "نوع", "Kind"), "", I18n.t(ctx, "مبلغ (", "Amount (") + cu + ")", true, "#E2E8F0", isRtl));
            mainBox.addView(pdfRow(ctx, I18n.t(ctx, "حقوق و مزایای ناخالص", "Gross Earnings"), "+", "", PersianUtils.fmt(ctx, basePay), false, "#FFFFFF", isRtl));
            mainBox.addView(pdfRow(ctx, I18n.t(ctx, "کسورات بیمه و مالیات", "Statutory Deductions"), "−", "", PersianUtils.fmt(ctx, deductions), false, "#FFF1F2", isRtl));
            mainBox.addView(pdfRow(ctx, I18n.t(ctx, "خالص قابل پرداخت", "Net Payable"), "=", "", PersianUtils.fmt(ctx, net) + " " + cu, true, "#CCFBF1", isRtl));
            root.addView(mainBox);

            String fn = "Syvero-Payslip-" + slipId + ".pdf";
            // The payslip is drawn 720 units wide, narrower than the other reports.
            File out = writeViewToPdf(ctx, root, fn, 720);
            shareFile(ctx, out, "Payslip — " + empName);

        } catch (Exception e) {
            Toast.makeText(ctx, "Payslip Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists every journal line for one counterparty on the accounts getPartyNetBalance counts
     * (1301, 2101, 1305, 2105), in entry order, with a running balance, and closes with totals and
     * the party's net balance.
     */
    public static void exportAndSharePartyStatementPdf(Activity ctx, LocalAccountingDb db, String partyName) {
        try {
            LocalAccountingDb.OrgProfile org = db.getActiveOrg();
            String cu = I18n.currencyUnit(ctx, org.baseCurrency);
            boolean isRtl = I18n.isRtl(ctx);

            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(32, 32, 32, 36);

            LinearLayout head = borderedPdfBox("#0F172A", "#0F172A", ctx);
            head.addView(pdfText(ctx, org.name + "  —  " + I18n.t(ctx, "صورت‌حساب رسمی کاردکس معین اشخاص", "OFFICIAL PARTY SUB-LEDGER STATEMENT"), 14.5f, "#2DD4BF", true));
            head.addView(pdfText(ctx, I18n.t(ctx, "طرف‌حساب: ", "Counterparty: ") + partyName + "   |   " + I18n.t(ctx, "تاریخ گزارش: ", "Date: ") + PersianUtils.formatDateForCalendar(ctx, PersianUtils.todayIso(), org.calendarType), 11.0f, "#E2E8F0", false));
            root.addView(head);

            LinearLayout tblBox = borderedPdfBox("#FFFFFF", "#94A3B8", ctx);
            tblBox.addView(pdfRow(ctx, I18n.t(ctx, "سند / تاریخ / شرح", "Date & Description"), I18n.t(ctx, "بدهکار", "Debit"), I18n.t(ctx, "بستانکار", "Credit"), I18n.t(ctx, "مانده تشخیص", "Running Bal"), true, "#E2E8F0", isRtl));

            // The running balance starts at zero and adds debit minus credit for each line. tDr
            // and tCr collect the column totals for the closing row.
            long runningBal = 0, tDr = 0, tCr = 0, rCount = 0;
            Cursor cur = db.getPartyStatementLines(partyName);
            while (cur.moveToNext()) {
                long dA = cur.getLong(3), cA = cur.getLong(4);
                tDr += dA; tCr += cA;
                runningBal += (dA - cA);
                // The running balance is printed as an absolute value with a Dr or Cr suffix taken
                // from its sign. For example, a debit of 500 followed by a credit of 800 shows 500
                // Dr, then 300 Cr, and a zero balance has no suffix.
                String drLabel = (runningBal > 0) ? I18n.t(ctx, " بد", " Dr") : (runningBal < 0 ? I18n.t(ctx, " بس", " Cr") : "");
                String dStr = "#" + PersianUtils.fmt(ctx, cur.getLong(0)) + " · " + PersianUtils.formatDateForCalendar(ctx, cur.getString(1), org.calendarType) + " — " + cur.getString(5);
                String rowBg = (rCount % 2 == 0) ? "#FFFFFF" : "#F8FAFC";
                // A zero debit or credit is shown as a dash instead of 0.
                tblBox.addView(pdfRow(ctx, dStr, (dA > 0 ? PersianUtils.fmt(ctx, dA) : "—"), (cA > 0 ? PersianUtils.fmt(ctx, cA) : "—"), PersianUtils.fmt(ctx, Math.abs(runningBal)) + drLabel, false, rowBg, isRtl));
                rCount++;
            }
            cur.close();
            // The closing balance comes from getPartyNetBalance, over the same accounts as the lines.
            long net = db.getPartyNetBalance(partyName);
            String statLabel = (net > 0) ? I18n.t(ctx, "بدهکار به شرکت", "Receivable (Dr)") : (net < 0 ? I18n.t(ctx, "بستانکار از شرکت", "Payable (Cr)") : I18n.t(ctx, "بی‌حساب / تسویه", "Settled"));
            tblBox.addView(pdfRow(ctx, I18n.t(ctx, "مانده نهایی حساب شخص", "Closing Party Balance"), PersianUtils.fmt(ctx, tDr), PersianUtils.fmt(ctx, tCr), PersianUtils.fmt(ctx, Math.abs(net)) + " " + cu + " (" + statLabel + ")", true, "#CCFBF1", isRtl));
            root.addView(tblBox);

            // The file name holds only today's date, not the party name, so statements for two
            // parties exported on the same day overwrite each other.
            String fn = "Syvero-PartyStatement-" + PersianUtils.todayIso() + ".pdf";
            File out = writeViewToPdf(ctx, root, fn, 794);
            shareFile(ctx, out, partyName + " — Statement PDF");

        } catch (Exception e) {
            Toast.makeText(ctx, "PDF Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Summarises personal wallets, savings boxes and remaining loans in the personal base
     * currency, then lists each wallet with its balance and converted value.
     */
    public static void exportAndSharePersonalWealthPdf(Activity ctx, LocalAccountingDb db) {
        try {
            String basePf = I18n.getPersonalBaseCurrency(ctx);
            String cu = I18n.currencyUnit(ctx, basePf);
            boolean isRtl = I18n.isRtl(ctx);

            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(32, 32, 32, 36);

            LinearLayout head = borderedPdfBox("#0F172A", "#0F172A", ctx);
            head.addView(pdfText(ctx, I18n.t(ctx, "صورت‌وضعیت جامع دارایی و حسابداری شخصی وزین", "SYVERO PERSONAL WEALTH & BUDGET STATEMENT"), 14.5f, "#60A5FA", true));
            // The date uses formatDate without an organisation calendar type, because this report
            // does not read the organisation profile.
            head.addView(pdfText(ctx, I18n.t(ctx, "ارز مرجع گزارش: ", "Base Currency: ") + basePf + "   |   " + I18n.t(ctx, "تاریخ: ", "Date: ") + PersianUtils.formatDate(ctx, PersianUtils.todayIso()), 11.0f, "#E2E8F0", false));
            root.addView(head);

            long totalLiquid = db.getPersonalTotalNetWorthInBase(ctx);
            long totalSavings = db.getPersonalTotalSavingsBoxesInBase(ctx);
            long totalDebt = db.getPersonalRemainingLoansInBase(ctx);

            LinearLayout summary = borderedPdfBox("#EFF6FF", "#3B82F6", ctx);
            summary.addView(pdfText(ctx,
                    I18n.t(ctx, "• موجودی کیف‌پول‌ها: ", "• Liquid Wallets: ") + PersianUtils.fmt(ctx, totalLiquid) + " " + cu + "   |   " +
                    I18n.t(ctx, "پس‌انداز باکس‌ها: ", "Savings Boxes: ") + PersianUtils.fmt(ctx, totalSavings) + " " + cu + "\n" +
                    I18n.t(ctx, "• مانده اقساط وام‌ها: −", "• Remaining Loans: −") + PersianUtils.fmt(ctx, totalDebt) + " " + cu + "   |   " +
                    I18n.t(ctx, "خالص واقعی ثروت شخصی: ", "True Net Worth: ") + PersianUtils.fmt(ctx, totalLiquid + totalSavings - totalDebt) + " " + cu,
                    11.0f, "#0F172A", true));
            root.addView(summary);

            LinearLayout walletsBox = borderedPdfBox("#FFFFFF", "#94A3B8", ctx);
            walletsBox.addView(pdfRow(ctx, I18n.t(ctx, "عنوان کیف‌پول شخصی", "Wallet"), I18n.t(ctx, "ارز", "Currency"), I18n.t(ctx, "موجودی ارزی", "Balance"), I18n.t(ctx, "معادل (" + basePf + ")", "In " + basePf), true, "#E2E8F0", isRtl));

            SQLiteDatabase rdb = db.getReadableDatabase();
            Cursor c = rdb.rawQuery("SELECT name, currency FROM personal_wallets ORDER BY id ASC", null);
            int i = 0;
            while (c.moveToNext()) {
                String wName = c.getString(0);
                String wCurrency = c.getString(1);
                // The balance is looked up by wallet name, so two wallets with the same name would
                // both show the same figure.
                long wBal = db.getWalletBalance(wName);
                // The converted column takes the wallet's own currency to the base currency, the
                // same way as the personal CSV.
                long wConverted = I18n.convertCurrency(ctx, wBal, wCurrency, basePf);
                String rowBg = (i % 2 == 0) ? "#FFFFFF" : "#F8FAFC";
                walletsBox.addView(pdfRow(ctx, wName, wCurrency, PersianUtils.fmt(ctx, wBal), PersianUtils.fmt(ctx, wConverted), false, rowBg, isRtl));
                i++;
            }
            c.close();
            root.addView(walletsBox);

            String fn = "Syvero-PersonalWealth-" + PersianUtils.todayIso() + ".pdf";
            File out = writeViewToPdf(ctx, root, fn, 794);
            shareFile(ctx, out, I18n.t(ctx, "صورت‌وضعیت دارایی شخصی PDF", "Personal Wealth Statement PDF"));
        } catch (Exception e) {
            Toast.makeText(ctx, "PDF Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the rounded, bordered vertical box that wraps each report section, with full-width
     * params and top and bottom margins. A caller's addView with other params replaces these.
     */
    private static LinearLayout borderedPdfBox(String bgColor, String strokeColor, Activity ctx) {
        LinearLayout sc = new LinearLayout(ctx);
        sc.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(bgColor));
        gd.setCornerRadius(10f);
        // The border is 2 units wide, drawn in the stroke colour inside the 10-unit rounded
        // corners.
        gd.setStroke(2, Color.parseColor(strokeColor));
        sc.setBackground(gd);
        sc.setPadding(18, 14, 18, 14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 10, 0, 6);
        sc.setLayoutParams(lp);
        return sc;
    }

    /**
     * Creates a single styled text line. The colour string must be in a form Color.parseColor
     * accepts, or the export fails and its catch shows the error toast.
     */
    private static TextView pdfText(Activity ctx, String content, float fontSize, String col, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(content);
        tv.setTextSize(fontSize);
        tv.setTextColor(Color.parseColor(col));
        // Bold and regular typefaces come from UiKit, so every PDF text uses the app's fonts
        // rather than the system default.
        tv.setTypeface(bold ? UiKit.bold(ctx) : UiKit.regular(ctx));
        tv.setPadding(0, 3, 0, 3);
        return tv;
    }

    /**
     * Creates one four-cell table row. Cell widths come from weights 2.5, 1.0, 1.4 and 1.5, so the
     * first column takes about 39% of the row (2.5 of 6.4).
     */
    private static LinearLayout pdfRow(Activity ctx, String t1, String t2, String t3, String t4, boolean bold, String bgColor, boolean isRtl) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Color.parseColor(bgColor));
        row.setPadding(10, 8, 10, 8);

        // LEFT and RIGHT are absolute gravities, not start and end, so they are swapped by isRtl.
        // Text goes to the reading-start side and the numeric columns to the far side.
        row.addView(pdfCell(ctx, t1, 2.5f, bold, isRtl ? Gravity.RIGHT : Gravity.LEFT));
        row.addView(pdfCell(ctx, t2, 1.0f, bold, Gravity.CENTER));
        row.addView(pdfCell(ctx, t3, 1.4f, bold, isRtl ? Gravity.LEFT : Gravity.RIGHT));
        row.addView(pdfCell(ctx, t4, 1.5f, bold, isRtl ? Gravity.LEFT : Gravity.RIGHT));
        return row;
    }

    /**
     * Creates one table cell. A width of 0 with a weight lets the row split its width by weight
     * alone, regardless of text length.
     */
    private static TextView pdfCell(Activity ctx, String content, float weight, boolean bold, int align) {
        TextView tv = new TextView(ctx);
        tv.setText(content);
        // Header and total rows use 10.6-point text, and ordinary rows use 10.0.
        tv.setTextSize(bold ? 10.6f : 10.0f);
        tv.setTextColor(Color.parseColor("#0F172A"));
        tv.setTypeface(bold ? UiKit.bold(ctx) : UiKit.regular(ctx));
        // The horizontal alignment is combined with vertical centring, so cells of different
        // heights stay aligned along the row.
        tv.setGravity(align | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
        tv.setLayoutParams(lp);
        return tv;
    }
}
