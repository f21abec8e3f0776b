/*
 * Builds the commercial workspace tab of the accounting activity. A row of sub-tab chips chooses
 * between an invoice list, an inventory catalog and a party subledger, and each is read straight
 * from SQLite rows scoped to the active organisation's id. Two int fields hold the chosen sub-tab
 * and invoice filter. Every chip click only updates one of these fields and calls
 * renderActiveWorkspaceContent, so each redraw runs the queries again from scratch. Rows are built
 * as cards inside a header card, which is added to contentContainer after its loop ends, and
 * buttons and row taps open modals that get this activity as their callback.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Implements both AppDialogs callback interfaces so the activity can pass itself to the modals
 * opened below as the object they call back into.
 */
public class MainActivity extends Activity implements AppDialogs.Refreshable, AppDialogs.ShellRebuilder {

    /**
     * Source of the active organisation, the readable database and the aggregate lookups used
     * while rendering: stock valuation, low-stock count and party balances.
     */
    private LocalAccountingDb dbHelper;
    /**
     * Parent that every section of the commercial tab is appended to. Nothing in the rendering
     * method removes its children, so each render adds on top of whatever the container already
     * holds.
     */
    private LinearLayout contentContainer;

    /**
     * Any value other than 0 or 1 falls through to the parties branch in
     * renderCorporateCommercialTab, and 2 is the only other value the chips set.
     */
    private int commercialSubTab = 0; // 0=Invoices, 1=Inventory, 2=Parties
    /**
     * This is a field, so it keeps its value across sub-tab switches: leaving Invoices and coming
     * back does not reset it.
     */
    private int invoiceFilter = 0;    // 0=All, 1=Sales, 2=Purchases, 3=Unpaid/Credit, 4=Proforma

    /**
     * Renders the tab for the current commercialSubTab, reading the org once and opening one
     * readable database for whichever branch runs. dbHelper and contentContainer must already be
     * set, and getActiveOrg must return a profile, because its fields are read right away.
     */
    private void renderCorporateCommercialTab() {
        LocalAccountingDb.OrgProfile org = dbHelper.getActiveOrg();
        // Base currency code handed to maskOrFmt for every amount in the invoice and inventory
        // lists.
        String base = org.baseCurrency;

        LinearLayout subNavRow = new LinearLayout(this);
        subNavRow.setOrientation(LinearLayout.HORIZONTAL);
        subNavRow.setPadding(UiKit.dp(this, 4), UiKit.dp(this, 2), UiKit.dp(this, 4), UiKit.dp(this, 6));

        String[] subTabs = new String[]{
            I18n.tr(this, "فاکتورها", "Invoices", "الفواتير", "Счета"),
            I18n.tr(this, "کالا و انبار", "Inventory", "المخزون", "Склад"),
            I18n.tr(this, "طرف‌حساب‌ها", "Parties", "العملاء", "Контрагенты")
        };
        // Exactly three chips, matching the three cases the branches below handle. The chip whose
        // index equals commercialSubTab is drawn as selected.
        for (int i = 0; i < 3; i++) {
            // Copied into a final local because the anonymous listener cannot capture the changing
            // loop variable i.
            final int sIdx = i;
            TextView chip = filterChip(subTabs[i], commercialSubTab == i);
            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    commercialSubTab = sIdx;
                    // Changing the field shows nothing until this call rebuilds the tab from the
                    // new selection.
                    renderActiveWorkspaceContent();
                }
            });
            subNavRow.addView(chip);
        }
        contentContainer.addView(subNavRow);

        // One handle serves whichever branch runs, and each of the three cursors below is closed
        // after its loop.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Branch 0 lists invoices, narrowed by invoiceFilter, with the newest invoice number
        // first.
        if (commercialSubTab == 0) {
            // A) INVOICES HUB (فاکتورهای فروش و خرید)
            LinearLayout header = UiKit.card(this, 
                    I18n.tr(this, "صورتحساب‌های فروش، خرید و برگشتی", "Commercial Invoices", "الفواتير التجارية", "Коммерческие счета"),
                    org.name + "  ·  " + base + "  ·  VAT " + org.defaultVatRate + "%");
            
            Button newInvBtn = UiKit.primaryButton(this, 
                    I18n.tr(this, "+ صدور فاکتور رسمی چنددردیفه (فروش / خرید / پیش‌فاکتور)", "+ Issue Multi-Line Official Invoice", "+ إصدار فاتورة متعددة البنود", "+ Многострочный счёт / проформа"), 
                    UiKit.primaryAccent(this));
            // Opens the multi-line invoice editor with this activity as the callback, so a saved
            // invoice can lead to a refresh of this list.
            newInvBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { EnterpriseV7Suite.showMultiLineInvoiceModal(MainActivity.this, dbHelper, MainActivity.this); }
            });
            header.addView(newInvBtn);

            // Filter Row (All, Sales, Purchases, Unpaid/Credits, Proforma)
            HorizontalScrollView filterScroll = new HorizontalScrollView(this);
            filterScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout filterRow = new LinearLayout(this);
            filterRow.setOrientation(LinearLayout.HORIZONTAL);
            filterRow.setPadding(0, UiKit.dp(this, 8), 0, UiKit.dp(this, 4));

            String[] filters = new String[]{ 
                I18n.tr(this, "همه فاکتورها", "All", "الكل", "Все"), 
                I18n.tr(this, "فروش", "Sales", "مبيعات", "Продажи"), 
                I18n.tr(this, "خرید", "Purchases", "مشتريات", "Закупки"), 
                I18n.tr(this, "نسیه و معوق", "Unpaid Credit", "غير مسدد", "Неоплаченные"),
                I18n.tr(this, "پیش‌فاکتور", "Proforma", "عرض سعر", "Проформа")
            };
            // Chip index f is the value stored in invoiceFilter and tested when the query is
            // built, so the order of the filters array must match those tests.
            for (int f = 0; f < filters.length; f++) {
                final int selFi = f;
                TextView fChip = filterChip(filters[f], invoiceFilter == f);
                fChip.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { 
                        invoiceFilter = selFi; 
                        renderActiveWorkspaceContent(); 
                    }
                });
                filterRow.addView(fChip);
            }
            filterScroll.addView(filterRow);
            header.addView(filterScroll);

            // The org id is bound as a parameter. The filter only appends fixed SQL literals, so
            // no entered text becomes part of the query string.
            String query = "SELECT invoice_no, kind, date, party_name, item_name, total_amount, paid_amount FROM invoices WHERE org_id = ?";
            // Filter 3 drops proforma rows and keeps those with paid_amount below total_amount.
            // For example, total 1000 with paid 400 is listed, while total 1000 with paid 1000 is
            // not. Filter 0 appends nothing and shows every kind.
            if (invoiceFilter == 1) query += " AND kind = 'SALES'";
            else if (invoiceFilter == 2) query += " AND kind = 'PURCHASE'";
            else if (invoiceFilter == 3) query += " AND kind != 'PROFORMA' AND paid_amount < total_amount";
            else if (invoiceFilter == 4) query += " AND kind = 'PROFORMA'";
            query += " ORDER BY invoice_no DESC";

            Cursor ic = db.rawQuery(query, new String[]{ String.valueOf(org.id) });
            // Column indices follow the SELECT order above, so any change to the column list needs
            // each getX index updated too.
            while (ic.moveToNext()) {
                final long invNo = ic.getLong(0);
                String kind = ic.getString(1);
                String idate = ic.getString(2);
                String ipat = ic.getString(3);
                String idesc = ic.getString(4);
                long itotal = ic.getLong(5);
                long ipaid = ic.getLong(6);
                // Uses >=, so an invoice paid beyond its total still counts as settled.
                boolean isPaidOff = (ipaid >= itotal);

                LinearLayout card = new LinearLayout(this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setBackground(UiKit.subtleBoxDrawable(this, 14));
                card.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 10), UiKit.dp(this, 12), UiKit.dp(this, 10));
                LinearLayout.LayoutParams cpar = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cpar.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 4));
                card.setLayoutParams(cpar);

                LinearLayout topRow = new LinearLayout(this);
                topRow.setOrientation(LinearLayout.HORIZONTAL);
                topRow.setGravity(Gravity.CENTER_VERTICAL);

                TextView lbl = new TextView(this);
                lbl.setText("#" + PersianUtils.fmt(this, invNo) + " — " + ipat);
                lbl.setTypeface(UiKit.bold(this));
                lbl.setTextSize(12.6f);
                lbl.setTextColor(UiKit.textPrimary(this));
                topRow.addView(lbl, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                // Proforma kind wins over payment state: a proforma with paid 0 still shows the
                // Proforma badge, not Credit. Other kinds show Paid or Credit based on isPaidOff.
                String statusText = "PROFORMA".equals(kind) ? I18n.t(this, "پیش‌فاکتور", "Proforma") : 
                                    (isPaidOff ? I18n.t(this, "تسویه‌شده", "Paid") : I18n.t(this, "نسیه", "Credit"));
                // Colors follow the same three-way choice as statusText, so badge text and color
                // always agree.
                int statusColor = "PROFORMA".equals(kind) ? Color.parseColor("#8B5CF6") : 
                                    (isPaidOff ? Color.parseColor("#10B981") : Color.parseColor("#F59E0B"));

                topRow.addView(UiKit.badge(this, statusText, statusColor));
                card.addView(topRow);

                TextView subLbl = new TextView(this);
                String dateLocal = PersianUtils.formatDateForCalendar(this, idate, org.calendarType);
                // The stored date string is reformatted for the org's calendarType before display.
                // The line joins item name, date and formatted total.
                subLbl.setText(idesc + "  ·  " + dateLocal + "  ·  " + maskOrFmt(itotal, base));
                subLbl.setTypeface(UiKit.medium(this));
                subLbl.setTextSize(11.2f);
                subLbl.setTextColor(UiKit.textSecondary(this));
                subLbl.setPadding(0, UiKit.dp(this, 4), 0, 0);
                card.addView(subLbl);

                // invNo is final per row, so each listener opens the inspector for its own card's
                // invoice.
                card.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { AppDialogs.showInvoiceInspectorModal(MainActivity.this, dbHelper, invNo, MainActivity.this); }
                });
                header.addView(card);
            }
            // The header is attached only after every row has been added to it, so it enters the
            // container with its full list.
            ic.close();
            contentContainer.addView(header);

        } else if (commercialSubTab == 1) {
            // B) INVENTORY BOOKS (مدیریت انبار، کالاها و خدمات)
            long totalInvVal = dbHelper.getInventoryTotalValuation();
            // A positive count appends a trailing " !" marker to the subtitle, and zero appends
            // nothing.
            int itemsBelowMin = dbHelper.getLowStockItemsCount();

            LinearLayout invHeader = UiKit.card(this, 
                    I18n.tr(this, "کاردکس موجودی کالا و خدمات انبار", "Inventory & Services Catalog", "دليل المخزون والخدمات", "Складской учёт и услуги"),
                    I18n.tr(this, "ارزش موجودی انبار: ", "Stock Valuation: ", "قيمة المخزون: ", "Стоимость склада: ") + maskOrFmt(totalInvVal, base) + 
                    (itemsBelowMin > 0 ? "  ·  " + itemsBelowMin + " !" : ""));

            Button addItemBtn = UiKit.primaryButton(this, 
                    I18n.tr(this, "+ تعریف کالا یا خدمت جدید", "+ Add Product / Service", "+ إضافة صنف أو خدمة", "+ Добавить товар / услугу"),
                    UiKit.primaryAccent(this));
            addItemBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { AppDialogs.showInventoryItemModal(MainActivity.this, dbHelper, MainActivity.this); }
            });
            invHeader.addView(addItemBtn);

            // Items for this org are ordered by code, ascending.
            Cursor inc = db.rawQuery("SELECT code, name, kind, unit, quantity, min_stock, sale_price FROM inventory_items WHERE org_id = ? ORDER BY code ASC", new String[]{ String.valueOf(org.id) });
            while (inc.moveToNext()) {
                final String icode = inc.getString(0);
                String iname = inc.getString(1);
                String ikind = inc.getString(2);
                String iunit = inc.getString(3);
                int iqty = inc.getInt(4);
                int imin = inc.getInt(5);
                long iprice = inc.getLong(6);
                
                // Only GOODS rows can be low, and the threshold is inclusive. For example,
                // quantity 5 with min_stock 5 is flagged and quantity 6 is not; services are never
                // flagged.
                boolean isLow = ("GOODS".equals(ikind) && iqty <= imin);

                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackground(UiKit.subtleBoxDrawable(this, 14));
                row.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 10), UiKit.dp(this, 12), UiKit.dp(this, 10));
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rlp.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 4));
                row.setLayoutParams(rlp);

                LinearLayout textBlock = new LinearLayout(this);
                textBlock.setOrientation(LinearLayout.VERTICAL);
                TextView iNameTv = new TextView(this);
                iNameTv.setText(icode + " — " + iname);
                iNameTv.setTypeface(UiKit.bold(this));
                iNameTv.setTextSize(12.4f);
                iNameTv.setTextColor(UiKit.textPrimary(this));
                textBlock.addView(iNameTv);

                TextView iDetailTv = new TextView(this);
                iDetailTv.setText(I18n.tr(this, "فی فروش: ", "Price: ", "سعر البيع: ", "Цена: ") + maskOrFmt(iprice, base));
                iDetailTv.setTypeface(UiKit.regular(this));
                iDetailTv.setTextSize(11f);
                iDetailTv.setTextColor(UiKit.textSecondary(this));
                textBlock.addView(iDetailTv);
                row.addView(textBlock, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                // Goods show quantity and unit, plus " !" when low. Any other kind shows a fixed
                // Service label instead of a quantity.
                String qText = "GOODS".equals(ikind) ? PersianUtils.fmt(this, iqty) + " " + iunit + (isLow ? " !" : "") : I18n.tr(this, "خدمت", "Service", "خدمة", "Услуга");
                // Non-GOODS rows always take the non-low color, since isLow is false for them.
                int qColor = isLow ? Color.parseColor("#F43F5E") : Color.parseColor("#10B981");
                row.addView(UiKit.badge(this, qText, qColor));

                // Tapping a row opens the stock adjustment modal, keyed by the item's code.
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { AppDialogs.showInventoryAdjustModal(MainActivity.this, dbHelper, icode, MainActivity.this); }
                });
                invHeader.addView(row);
            }
            inc.close();
            contentContainer.addView(invHeader);

        } else {
            // C) PARTIES / SUBLEDGER (طرف‌حساب‌ها و کارت حساب مشتریان و تأمین‌کنندگان)

            // Aging receivables card above the party list
            contentContainer.addView(EnterpriseV7Suite.buildAgingReceivablesCard(this, dbHelper));

            // The aging receivables card was added to contentContainer just before this one, so it
            // renders above the party list.
            LinearLayout ledgerHeader = UiKit.card(this, I18n.t(this, "طرف‌حساب‌ها و مانده حساب اشخاص", "Customers & Suppliers Subledger"), org.name);
            Button addPartyBtn = UiKit.primaryButton(this, I18n.t(this, "+ تعریف طرف‌حساب جدید", "+ Add Counterparty"), UiKit.primaryAccent(this));
            addPartyBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { AppDialogs.showPartyModal(MainActivity.this, dbHelper, MainActivity.this); }
            });
            ledgerHeader.addView(addPartyBtn);

            // Parties are listed in id order for the active org.
            Cursor pc = db.rawQuery("SELECT code, name, kind, phone FROM parties WHERE org_id = ? ORDER BY id ASC", new String[]{ String.valueOf(org.id) });
            while (pc.moveToNext()) {
                final String pName = pc.getString(1);
                String pKind = pc.getString(2);
                final String pPhone = pc.getString(3);
                // The net balance is looked up by party name, not by code, with one extra helper
                // call for each listed party.
                long pBal = dbHelper.getPartyNetBalance(pName);

                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackground(UiKit.subtleBoxDrawable(this, 14));
                row.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 10), UiKit.dp(this, 12), UiKit.dp(this, 10));
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rlp.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 4));
                row.setLayoutParams(rlp);

                LinearLayout tb = new LinearLayout(this);
                tb.setOrientation(LinearLayout.VERTICAL);
                TextView namTv = new TextView(this);
                namTv.setText(pName);
                namTv.setTypeface(UiKit.bold(this));
                namTv.setTextSize(12.5f);
                namTv.setTextColor(UiKit.textPrimary(this));
                tb.addView(namTv);

                TextView kndTv = new TextView(this);
                kndTv.setText(pKind + (pPhone != null && !pPhone.isEmpty() ? "  ·  " + PersianUtils.localizeDigits(this, pPhone) : ""));
                kndTv.setTypeface(UiKit.regular(this));
                kndTv.setTextSize(10.8f);
                kndTv.setTextColor(UiKit.textSecondary(this));
                tb.addView(kndTv);
                row.addView(tb, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                // The sign picks the color: positive, negative and zero each get their own.
                int balColor = pBal > 0 ? Color.parseColor("#10B981") : (pBal < 0 ? Color.parseColor("#F59E0B") : Color.parseColor("#64748B"));
                // A zero balance shows the Settled label instead of an amount. Nonzero values go
                // through maskOrCompact rather than maskOrFmt, and no currency code is passed.
                String balStr = (pBal == 0) ? I18n.t(this, "بی‌حساب", "Settled") : maskOrCompact(pBal);
                row.addView(UiKit.badge(this, balStr, balColor));

                // The statement modal receives the name and phone but no callback, unlike the
                // other modals opened here.
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { AppDialogs.showPartyStatementModal(MainActivity.this, dbHelper, pName, pPhone); }
                });
                ledgerHeader.addView(row);
            }
            pc.close();
            // Added after the loop, like the other headers, so the card is attached once with all
            // party rows inside.
            contentContainer.addView(ledgerHeader);
        }
    }

}
