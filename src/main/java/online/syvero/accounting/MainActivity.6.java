/*
 * Builds the personal-finance part of the main screen: a row of wallet cards and a searchable,
 * filterable ledger of personal transactions. Each render method reads the local SQLite data
 * through dbHelper and appends freshly built views to contentContainer. Buttons, cards and chips
 * hand off to AppDialogs and PdfReportEngine, passing this activity as the callback so the screen
 * can be redrawn afterwards. The chosen filter and search text live in fields, so a full redraw
 * through renderActiveWorkspaceContent comes back in the same state, while typing only rebuilds
 * the ledger list.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * EN: Main activity entry.
 * FA: مدخل اصلی اکتیویتی.
 */
public class MainActivity extends Activity implements AppDialogs.Refreshable, AppDialogs.ShellRebuilder {
    /**
     * Shared by every render method and handed to the dialogs and exporters, so they all read and
     * write the same database.
     */
    private LocalAccountingDb dbHelper;
    /**
     * The render methods only append to this container and never clear it, so each call adds a
     * full new set of views.
     */
    private LinearLayout contentContainer;

    // Workspace fields
    private int personalFilter = 0; // 0 All, 1 Income (+), 2 Expenses (-)
    /**
     * Kept across full redraws so the search box and list can be restored. It is always stored
     * trimmed.
     */
    private String activeSearchQuery = "";

    /**
     * Adds an action row followed by one gradient card per wallet. Each card shows the wallet's
     * own balance and, for foreign-currency wallets, that balance converted to the personal base
     * currency.
     */
    private void renderPersonalWalletsTab() {
        String baseCur = I18n.getPersonalBaseCurrency(this);

        // Action Level Row
        LinearLayout actLl = new LinearLayout(this);
        actLl.setOrientation(LinearLayout.HORIZONTAL);
        actLl.setPadding(UiKit.dp(this, 4), UiKit.dp(this, 2), UiKit.dp(this, 4), UiKit.dp(this, 6));

        Button newWalBtn = UiKit.primaryButton(this, I18n.t(this, "+ کیف‌پول جدید", "+ New Wallet"), Color.parseColor("#3B82F6"));
        newWalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDialogs.showNewWalletModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });

        Button exchBtn = UiKit.outlineButton(this, I18n.t(this, "انتقال / تبدیل ارز", "FX Transfer"), UiKit.primaryAccent(this));
        exchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDialogs.showWalletTransferModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });

        // Zero width with weight 1 makes the two buttons share the row equally. One params object
        // serves both buttons because they need identical sizing.
        LinearLayout.LayoutParams btnP = new LinearLayout.LayoutParams(0, -2, 1.0f);
        btnP.setMargins(UiKit.dp(this, 3), 0, UiKit.dp(this, 3), 0);
        actLl.addView(newWalBtn, btnP);
        actLl.addView(exchBtn, btnP);
        contentContainer.addView(actLl);

        // Wallet card gradient pairs
        int[][] gpPairs = {
                {Color.parseColor("#0F172A"), Color.parseColor("#0D9488")},
                {Color.parseColor("#1E1B4B"), Color.parseColor("#4F46E5")},
                {Color.parseColor("#172554"), Color.parseColor("#0284C7")},
                {Color.parseColor("#3B0764"), Color.parseColor("#9333EA")}
        };

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Ordering by id keeps the cards, and therefore their colours, in creation order from one
        // redraw to the next.
        Cursor c = db.rawQuery("SELECT name, currency FROM personal_wallets ORDER BY id ASC", null);
        int idx = 0;
        while (c.moveToNext()) {
            String cName = c.getString(0);
            String cCur = c.getString(1);
            long nativeBal = dbHelper.getWalletBalance(cName);
            // The balance is converted from the wallet's currency into the base currency read once
            // above. It is only displayed when the two currencies differ.
            long convertedBal = I18n.convertCurrency(this, nativeBal, cCur, baseCur);

            // The colour pairs cycle through the four entries, so the fifth wallet (idx 4) reuses
            // the first pair because 4 % 4 = 0.
            int[] pair = gpPairs[idx % 4];
            idx++;

            // Vibrant Credit Cards layout
            LinearLayout cardL = new LinearLayout(this);
            cardL.setOrientation(LinearLayout.VERTICAL);
            cardL.setBackground(UiKit.gradientDrawable(pair[0], pair[1], 22f, this));
            cardL.setPadding(UiKit.dp(this, 18), UiKit.dp(this, 16), UiKit.dp(this, 18), UiKit.dp(this, 16));
            LinearLayout.LayoutParams cP = new LinearLayout.LayoutParams(-1, -2);
            cP.setMargins(UiKit.dp(this, 4), UiKit.dp(this, 6), UiKit.dp(this, 4), UiKit.dp(this, 6));
            cardL.setLayoutParams(cP);

            // Wallet name & currency tag
            LinearLayout tRow = new LinearLayout(this);
            tRow.setOrientation(LinearLayout.HORIZONTAL);
            tRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView nT = new TextView(this);
            nT.setText(cName);
            nT.setTypeface(UiKit.bold(this));
            nT.setTextSize(14f);
            nT.setTextColor(Color.WHITE);
            tRow.addView(nT, new LinearLayout.LayoutParams(0, -2, 1.0f));

            tRow.addView(heroPillTag(cCur)); // currency badge
            cardL.addView(tRow);

            // Large Balance text
            TextView bT = new TextView(this);
            bT.setText(maskOrFmt(nativeBal, cCur));
            bT.setTypeface(UiKit.extraBold(this));
            bT.setTextSize(20f);
            bT.setTextColor(Color.WHITE);
            bT.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 4));
            cardL.addView(bT);

            // Converted standard equivalence sub-text
            if (!cCur.equalsIgnoreCase(baseCur)) {
                TextView eqT = new TextView(this);
                eqT.setText("≈ " + maskOrFmt(convertedBal, baseCur));
                eqT.setTypeface(UiKit.medium(this));
                eqT.setTextSize(11.2f);
                eqT.setTextColor(Color.parseColor("#BAE6FD"));
                cardL.addView(eqT);
            }

            // cName is declared inside the loop, so each listener captures its own wallet name for
            // the inspector dialog.
            cardL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppDialogs.showWalletInspectorModal(MainActivity.this, dbHelper, cName, MainActivity.this);
                }
            });

            contentContainer.addView(cardL);
        }
        // The cursor is closed only after every card has been built.
        c.close();
    }

    /**
     * Builds the ledger card: search box, filter chips, export chips and the transaction list,
     * with the list filled from the current filter and search fields.
     */
    private void renderPersonalTransactionsTab() {
        LinearLayout masterCard = UiKit.card(this, I18n.tr(this,
                "دفتر تراکنش‌های شخصی", "Personal Transactions Ledger", "سجل العمليات الشخصية", "Журнал личных операций"),
                I18n.tr(this, "جستجو، فیلتر و خروجی اکسل مستقل از شرکت‌ها", "Search, filter & export personal CSV", "بحث وتصدير مستقل", "Поиск и экспорт CSV"));

        // Search edit
        final EditText searchEt = UiKit.input(this, I18n.t(this, "جستجو در دسته‌بندی، کیف‌پول یا شرح...", "Search category, wallet or note..."), false);
        // Restores the text from the previous render. This runs before the text watcher is
        // attached, so it does not trigger an extra list reload.
        searchEt.setText(activeSearchQuery);
        masterCard.addView(searchEt);

        // Action chips
        LinearLayout chipRy = new LinearLayout(this);
        chipRy.setOrientation(LinearLayout.HORIZONTAL);
        chipRy.setPadding(0, UiKit.dp(this, 8), 0, UiKit.dp(this, 4));

        String[] filterTabs = {
                I18n.t(this, "همه", "All"),
                I18n.t(this, "درآمدها (+)", "Income (+)"),
                I18n.t(this, "هزینه‌ها (−)", "Expenses (−)")
        };

        for (int i = 0; i < 3; i++) {
            final int fIdx = i;
            // The chip at the current personalFilter index is drawn as selected. Index i lines up
            // with the 0/1/2 filter codes.
            TextView sc = filterChip(filterTabs[i], personalFilter == i);
            sc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    personalFilter = fIdx;
                    // The current search text is saved first, because the full redraw builds a new
                    // search box from activeSearchQuery.
                    activeSearchQuery = searchEt.getText().toString().trim();
                    MainActivity.this.renderActiveWorkspaceContent();
                }
            });
            chipRy.addView(sc);
        }

        View cSpace = new View(this);
        // A zero-width spacer with weight 1 takes up the leftover space and pushes the PDF and CSV
        // chips to the far end of the row.
        chipRy.addView(cSpace, new LinearLayout.LayoutParams(0, 1, 1));

        // PDF Action
        TextView cPdf = filterChip(I18n.t(this, "PDF دارایی", "Wealth PDF"), false);
        cPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PdfReportEngine.exportAndSharePersonalWealthPdf(MainActivity.this, dbHelper);
            }
        });
        chipRy.addView(cPdf);

        TextView cCsv = filterChip(I18n.t(this, "خروجی CSV", "Export CSV"), false);
        cCsv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PdfReportEngine.exportAndSharePersonalCsv(MainActivity.this, dbHelper);
            }
        });
        chipRy.addView(cCsv);

        masterCard.addView(chipRy);

        // Table rows
        final LinearLayout listWrap = new LinearLayout(this);
        listWrap.setOrientation(LinearLayout.VERTICAL);
        int cfIdx = personalFilter;
        // The list is limited to the 60 newest rows for the chosen kind, and the search is applied
        // on top of those rows.
        appendPersonalTxRows(listWrap, 60, cfIdx, activeSearchQuery);
        masterCard.addView(listWrap);

        // Typing clears and refills only listWrap instead of redrawing the whole tab, so the
        // search field itself is never recreated while the user types.
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                activeSearchQuery = s.toString().trim();
                listWrap.removeAllViews();
                appendPersonalTxRows(listWrap, 60, personalFilter, activeSearchQuery);
            }
        });

        contentContainer.addView(masterCard);
    }

    /**
     * Queries the newest rows, up to limit, filtered by kind. It then keeps in memory only the
     * rows matching searchQ and appends one tappable row each. Rows outside the limit are never
     * searched.
     */
    private void appendPersonalTxRows(LinearLayout listWrap, int limit, int filterVal, String searchQ) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "SELECT id, date, kind, wallet_name, category, amount, currency, note, project_tag FROM personal_transactions WHERE 1=1";
        // Filter codes other than 1 or 2, including 0, add no kind condition, so both incomes and
        // expenses are shown.
        if (filterVal == 1) sql += " AND kind='INCOME'";
        else if (filterVal == 2) sql += " AND kind='EXPENSE'";

        // limit is an int, so appending it directly to the SQL cannot insert anything but digits.
        sql += " ORDER BY id DESC LIMIT " + limit;
        Cursor c = db.rawQuery(sql, null);

        boolean matched = false;
        // A null query becomes empty, and an empty query matches every fetched row.
        String query = searchQ != null ? searchQ.toLowerCase() : "";

        while (c.moveToNext()) {
            int id = c.getInt(0);
            String date = c.getString(1);
            String kind = c.getString(2);
            String wallet = c.getString(3);
            String cat = c.getString(4);
            long amount = c.getLong(5);
            String cur = c.getString(6);
            String note = c.getString(7);
            String tag = c.getString(8);

            if (!query.isEmpty()) {
                // Wallet, category, note and tag are joined with spaces and lowercased, then
                // searched as a substring. For example, the query "food" matches category "Food".
                // A null note or tag counts as empty text.
                String comp = (wallet + " " + cat + " " + (note == null ? "" : note) + " " + (tag == null ? "" : tag)).toLowerCase();
                if (!comp.contains(query)) continue;
            }

            // Set only when at least one row survives the search filter. It decides whether the
            // empty-state label is shown.
            matched = true;
            // Any kind other than exactly "INCOME" is drawn as an expense, with the rose colour,
            // icon 14 and a minus sign.
            boolean isInc = "INCOME".equals(kind);
            int accen = Color.parseColor(isInc ? "#10B981" : "#F43F5E");

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(UiKit.subtleBoxDrawable(this, 14));
            row.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 10), UiKit.dp(this, 12), UiKit.dp(this, 10));
            LinearLayout.LayoutParams rP = new LinearLayout.LayoutParams(-1, -2);
            rP.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 4));
            row.setLayoutParams(rP);

            // Icons squircle
            row.addView(UiKit.iconSquircle(this, isInc ? 13 : 14, accen, 36));

            // Content
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(UiKit.dp(this, 10), 0, UiKit.dp(this, 8), 0);

            TextView cT = new TextView(this);
            cT.setText(cat);
            cT.setTypeface(UiKit.bold(this));
            cT.setTextSize(12.4f);
            cT.setTextColor(UiKit.textPrimary(this));
            content.addView(cT);

            TextView vT = new TextView(this);
            // The tag and note parts are added only when they are non-empty, so missing fields
            // leave no stray separators.
            vT.setText(wallet + " · " + PersianUtils.formatDate(this, date) + (tag != null && !tag.isEmpty() ? " · #" + tag : "") + (note != null && !note.isEmpty() ? " · " + note : ""));
            vT.setTypeface(UiKit.regular(this));
            vT.setTextSize(10.6f);
            vT.setTextColor(UiKit.textSecondary(this));
            content.addView(vT);

            row.addView(content, new LinearLayout.LayoutParams(0, -2, 1.0f));

            TextView amtV = new TextView(this);
            // The sign comes from the kind column, and maskOrFmt formats the stored amount in the
            // row's own currency.
            amtV.setText((isInc ? "+" : "−") + maskOrFmt(amount, cur));
            amtV.setTypeface(UiKit.bold(this));
            amtV.setTextSize(12f);
            amtV.setTextColor(accen);
            row.addView(amtV);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(cat)
                            .setMessage(I18n.t(MainActivity.this, "آیا این تراکنش شخصی حذف شود؟", "Delete this personal transaction?"))
                            .setPositiveButton(I18n.t(MainActivity.this, "حذف", "Delete"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row's id is captured from the loop. After the delete, a
                                    // full redraw rebuilds the list from the database, so the
                                    // removed row disappears.
                                    dbHelper.deletePersonalTx(id);
                                    renderActiveWorkspaceContent();
                                }
                            }).setNegativeButton(I18n.t(MainActivity.this, "انصراف", "Cancel"), null).show();
                }
            });

            listWrap.addView(row);
        }
        c.close();

        // Covers both an empty query result and a search that filtered out every fetched row.
        if (!matched) {
            listWrap.addView(UiKit.label(this, I18n.t(this, "تراکنشی یافت نشد.", "No personal transactions found.")));
        }
    }
}
