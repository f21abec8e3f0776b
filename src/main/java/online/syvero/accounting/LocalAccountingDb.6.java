/*
 * Keeps a per-organization double-entry ledger in local SQLite, and every read and write is scoped
 * to the active organization id. Invoices, treasury transfers and cheques each post a journal
 * entry through shared helpers, then insert a business row whose linked_entry_no holds that entry
 * number so the document and its posting can be joined. postProInvoice and reverseJournalEntry
 * wrap their journal and record writes in one transaction. settleCreditInvoice builds on
 * recordTreasuryTransfer, which in turn posts through postDoubleEntryWithParty. Account, party and
 * inventory saves are single upserts that replace a conflicting row.
 */
package online.syvero.accounting;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.List;

public class LocalAccountingDb extends SQLiteOpenHelper {

    /**
     * Immutable snapshot of an organization's settings. addAccount uses baseCurrency as the
     * fallback currency, and postProInvoice uses defaultVatRate to compute tax.
     */
    public static final class OrgProfile {
        public final int id;
        public final String code;
        public final String name;
        public final String countryCode;
        public final String baseCurrency;
        public final String calendarType;
        public final int defaultVatRate;      // percent
        public final String taxRegNo;

        public OrgProfile(int id, String code, String name, String countryCode,
                          String baseCurrency, String calendarType,
                          int defaultVatRate, String taxRegNo) {
            this.id = id;
            this.code = code;
            this.name = name;
            this.countryCode = countryCode;
            this.baseCurrency = baseCurrency;
            this.calendarType = calendarType;
            this.defaultVatRate = defaultVatRate;
            // A null registration number is stored as an empty string, so readers never have to
            // null-check it.
            this.taxRegNo = taxRegNo == null ? "" : taxRegNo;
        }
    }

    /**
     * One journal line as plain values. reverseJournalEntry fills it from stored lines, with debit
     * and credit already swapped, before it starts writing.
     */
    public static class JournalLineInput {
        public final String accountCode;
        public final String accountName;
        public final String partyName;
        public final long debit;
        public final long credit;
        public final String description;

        public JournalLineInput(String accountCode, String accountName, String partyName,
                                long debit, long credit, String description) {
            this.accountCode = accountCode;
            this.accountName = accountName;
            // A null party or description becomes an empty string, so the later insert never gets
            // a null for these columns.
            this.partyName = partyName == null ? "" : partyName;
            this.debit = debit;
            this.credit = credit;
            this.description = description == null ? "" : description;
        }
    }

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
        v.put("code", (code));
        v.put("name", (name));
        v.put("type", (type));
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
        v.put("code", (code));
        v.put("name", (name));
        v.put("kind", (kind));
        v.put("phone", (phone));
        v.put("national_id", (nationalId));
        v.put("credit_limit", creditLimit);
        v.put("notes", (notes));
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
        v.put("code", (code));
        v.put("name", (name));
        v.put("kind", (kind));
        v.put("unit", (unit));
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
        // Posts a proforma, sales, sales-return or purchase invoice. Each non-proforma kind gets a
        // balanced journal entry, and every kind gets an invoice row. It returns the invoice row
        // id from db.insert.
        OrgProfile org = getActiveOrg();
        int orgId = org.id;
        // The cast to long happens before the multiply, so a large quantity times unitPrice is
        // computed in 64 bits and cannot overflow int.
        long grossAmount = (long) quantity * unitPrice;
        // A negative discount counts as zero, and the net amount never goes below zero. For
        // example, quantity 3 at 1000 with discount 500 gives gross 3000 and net 2500.
        long netAmount = Math.max(0, grossAmount - Math.max(0, discount));
        // VAT is a whole percentage of the net amount, rounded to the nearest unit. At rate 9, net
        // 2500 gives round(225.0) = 225, so the final amount is 2725.
        long taxAmount = (applyVat && org.defaultVatRate > 0)
                ? Math.round(netAmount * (org.defaultVatRate / 100.0))
                : 0;
        long finalAmount = netAmount + taxAmount;
        
        SQLiteDatabase db = getWritableDatabase();
        
        // Find item details to know if it's goods or service
        String itemKind = "SERVICE";
        long itemUnitCost = 0;
        // The item is matched by name, not code. If no row matches, kind stays SERVICE and unit
        // cost 0, which skips every stock update and COGS line below.
        Cursor itemCur = db.rawQuery("SELECT kind, unit_cost FROM inventory_items WHERE org_id = ? AND name = ?",
                new String[]{String.valueOf(orgId), itemName});
        if (itemCur.moveToFirst()) {
            itemKind = itemCur.getString(0);
            itemUnitCost = itemCur.getLong(1);
        }
        itemCur.close();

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
                String salesAccCode = "GOODS".equals(itemKind) ? "4201" : "4101";
                // The revenue account depends on the item kind: 4201 for GOODS and 4101 otherwise.
                // It gets only the net amount, and VAT goes to its own line.
                insertLineRaw(db, orgId, entryNo, salesAccCode, getAccountNameByCode(salesAccCode), partyName,
                        0, netAmount, "درآمد خالص فروش " + itemName);
                
                // The VAT line is written only when tax is positive, which avoids zero-amount
                // lines on VAT-free invoices.
                if (taxAmount > 0) {
                    insertLineRaw(db, orgId, entryNo, "2201", getAccountNameByCode("2201"), partyName,
                            0, taxAmount, "VAT " + org.defaultVatRate + "%");
                }
                
                // If Goods, issue from inventory & record COGS
                if ("GOODS".equals(itemKind)) {
                    // Stock is decremented with no floor check, so selling more than is on hand
                    // leaves a negative quantity.
                    db.execSQL("UPDATE inventory_items SET quantity = quantity - ? WHERE org_id = ? AND name = ?",
                            new Object[]{quantity, orgId, itemName});
                    // COGS uses the stored unit cost, which the purchase branch overwrites with
                    // the latest purchase price. For example, 3 units at cost 600 gives 1800,
                    // posted as a debit to 5101 and a credit to 1401.
                    long cogs = itemUnitCost * quantity;
                    // A zero cost writes no COGS pair, so an item never bought through a purchase
                    // invoice reduces stock without a cost entry.
                    if (cogs > 0) {
                        insertLineRaw(db, orgId, entryNo, "5101", getAccountNameByCode("5101"), partyName,
                                cogs, 0, "COGS — " + itemName);
                        insertLineRaw(db, orgId, entryNo, "1401", getAccountNameByCode("1401"), "",
                                0, cogs, "Inventory Issue");
                    }
                }
            } else if ("SALES_RETURN".equals(kind)) {
                String summary = "برگشت از فروش — " + partyName + " (" + itemName + ")";
                entryNo = insertEntryHeader(db, orgId, date, "SALES_RETURN", summary);
                
                // Debit Sales Returns (contra revenue)
                insertLineRaw(db, orgId, entryNo, "4102", getAccountNameByCode("4102"), partyName,
                        netAmount, 0, "برگشت فروش " + itemName);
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
                if ("GOODS".equals(itemKind)) {
                    // A return puts the units back into stock, and the pair below undoes the COGS
                    // posting at the current unit cost.
                    db.execSQL("UPDATE inventory_items SET quantity = quantity + ? WHERE org_id = ? AND name = ?",
                            new Object[]{quantity, orgId, itemName});
                    long cogs = itemUnitCost * quantity;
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
                String purchaseAccCode = "GOODS".equals(itemKind) ? "1401" : "6201";
                // Goods go to account 1401 and anything else to 6201. Input VAT then gets its own
                // debit, so net plus tax equals the single credit below.
                insertLineRaw(db, orgId, entryNo, purchaseAccCode, getAccountNameByCode(purchaseAccCode), partyName,
                        netAmount, 0, "خرید " + itemName);
                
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
                if ("GOODS".equals(itemKind)) {
                    // A purchase both adds stock and replaces unit_cost with this invoice's unit
                    // price. Later sales and returns compute COGS from that last purchase price.
                    db.execSQL("UPDATE inventory_items SET quantity = quantity + ?, unit_cost = ? WHERE org_id = ? AND name = ?",
                            new Object[]{quantity, unitPrice, orgId, itemName});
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
            v.put("quantity", quantity);
            v.put("unit_price", unitPrice);
            v.put("discount_amount", discount);
            v.put("tax_amount", taxAmount);
            v.put("total_amount", finalAmount);
            // Only cash invoices count as paid at posting. Credit invoices start at 0, and
            // settleCreditInvoice later fills in the outstanding amount.
            v.put("paid_amount", "PROFORMA".equals(kind) ? 0 : (isCash ? finalAmount : 0));
            v.put("payment_method", "PROFORMA".equals(kind) ? "PROFORMA" : (isCash ? "CASH" : "CREDIT"));
            // linked_entry_no ties the invoice to its journal entry, with 0 for proformas.
            v.put("linked_entry_no", entryNo);
            v.put("moadian_tax_no", moadianTaxNo == null ? "" : moadianTaxNo);
            // db.insert returns -1 on failure, but the transaction is still marked successful, so
            // the journal lines above stay committed.
            long invNo = db.insert("invoices", null, v);
            db.setTransactionSuccessful();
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
        // or paid in cash gives 0 and stops here.
        long due = totalAmount - paidAmount;
        if (due <= 0) return 0;

        // Record settlement in treasury which also writes the balanced journal entry
        boolean isSales = "SALES".equals(kind);
        // SALES invoices settle as a receipt. Every other kind, including returns and purchases,
        // settles as a payment.
        long journalNo = recordTreasuryTransfer(
                PersianUtils.todayIso(),
                isSales ? "RECEIPT" : "PAYMENT",
                partyName,
                bankAccountCode,
                due,
                "INV-" + invoiceNo,
                "تسویه کامل فاکتور #" + invoiceNo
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

        // For a receipt, the bank account comes first and 1301 second. For a payment, 2101 comes
        // first and the bank second. Any kind other than RECEIPT is posted as a payment.
        long entryNo = postDoubleEntryWithParty(
                date,
                isReceipt ? "RECEIPT" : "PAYMENT",
                summary,
                partyName,
                isReceipt ? bankCode : "2101",
                isReceipt ? bankName : getAccountNameByCode("2101"),
                isReceipt ? "1301" : bankCode,
                isReceipt ? getAccountNameByCode("1301") : bankName,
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
}
