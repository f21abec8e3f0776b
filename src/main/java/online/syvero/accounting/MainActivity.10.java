/*
 * Builds the treasury tab by appending views to contentContainer: two sub-tab chips, then either a
 * cheque list card or a bank receipts and payments card for the active organisation. Clicking a
 * chip stores its index in treasurySubTab or chequeFilter and calls renderActiveWorkspaceContent,
 * so the tab is rebuilt from those two fields rather than patched in place. The lists are read
 * from the cheques and treasury_receipts tables, filtered by the active org id. Buttons and rows
 * open AppDialogs modals and pass this activity as the callback those modals receive.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The activity implements both AppDialogs callback interfaces so it can pass itself as the last
 * argument to every modal it opens.
 */
public class MainActivity extends Activity implements AppDialogs.Refreshable, AppDialogs.ShellRebuilder {

    /**
     * The same helper supplies the active org and the readable database, and is handed on to every
     * modal.
     */
    private LocalAccountingDb dbHelper;

    /**
     * 0 selects the cheque view; any other value takes the else branch and shows bank transfers.
     * The value stays set across re-renders.
     */
    private int treasurySubTab = 0;
    /**
     * Values outside 1..4 add no status clause, so 0 lists every cheque. Filter 1 matches two
     * stored statuses.
     */
    private int chequeFilter = 0; // 0=All, 1=InVault, 2=InBank, 3=Cleared, 4=Bounced

    /**
     * The treasury renderer only appends to this container and never removes earlier children.
     */
    private LinearLayout contentContainer;

    // Render the treasury tab: cheque lifecycle list or bank receipts/payments
    private void renderCorporateTreasuryTab() {
        // The org supplies the id for both queries, the name for card subtitles, and the currency
        // and calendar type used for formatting.
        LocalAccountingDb.OrgProfile org = dbHelper.getActiveOrg();
        String bc = org.baseCurrency;

        String[] subTabs = {
                I18n.t(this, "چک\u200cها و اسناد تجاری", "Cheques & Notes"),
            I18n.t(this, "دریافت و پرداخت بانکی", "Bank Transfers")
        };
        LinearLayout tabRow = new LinearLayout(this);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabRow.setPadding(UiKit.dp(this,4), UiKit.dp(this,2), UiKit.dp(this,4), UiKit.dp(this,6));
        // The chip index is copied into the final local tidx so the anonymous listener can capture
        // it. A click re-renders with that sub-tab selected.
        for (int i = 0; i < subTabs.length; i++) {
            TextView tabBtn = filterChip(subTabs[i], treasurySubTab == i);
            final int tidx = i;
            tabBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { treasurySubTab = tidx; renderActiveWorkspaceContent(); }
            });
            tabRow.addView(tabBtn);
        }
        contentContainer.addView(tabRow);

        // One readable database handle serves whichever branch runs below.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (treasurySubTab == 0) {
            // The cheque summary card is placed above the cheque list and sits outside itemsCard.
            contentContainer.addView(HolooProSuite.buildChequeRasGiriCard(this, dbHelper));
            LinearLayout itemsCard = UiKit.card(this, I18n.t(this, "مدیریت چرخه چک\u200cهای دریافتنی و پرداختنی", "5-State Cheque Lifecycle"), org.name + "  ·  " + bc);

            // Register new cheque button
            Button regBtn = UiKit.primaryButton(this, I18n.tr(this, "+ ثبت چک صیادی / سند تجاری جدید", "+ Register Cheque", "+ تسجيل شيك جديد", "+ Зарегистрировать чек"), UiKit.primaryAccent(this));
            regBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { AppDialogs.showNewChequeModal(MainActivity.this, dbHelper, MainActivity.this); }
            });
            itemsCard.addView(regBtn);

            // State Filtering Scroll Chips
            android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(this);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout filterRow = new LinearLayout(this);
            filterRow.setOrientation(LinearLayout.HORIZONTAL);
            filterRow.setPadding(0, UiKit.dp(this,8), 0, UiKit.dp(this,4));

            String[] fLabels = {
                I18n.tr(this, "همه", "All", "الكل", "Все"),
                I18n.tr(this, "نزد صندوق", "In Vault", "في الصندوق", "В кассе"),
                I18n.tr(this, "در بانک", "In Bank", "تحت التحصيل", "В банке"),
                I18n.tr(this, "وصول\u200cشده", "Cleared", "محصل", "Погашен"),
                I18n.tr(this, "واخواست", "Bounced", "مرتجع", "Возврат")
            };
            // The bound 5 matches the five labels, and each index is also the filter code that the
            // chip stores.
            for (int i = 0; i < 5; i++) {
                final int selCi = i;
                TextView ch = filterChip(fLabels[i], chequeFilter == i);
                ch.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { chequeFilter = selCi; renderActiveWorkspaceContent(); }
                });
                filterRow.addView(ch);
            }
            scroll.addView(filterRow);
            itemsCard.addView(scroll);

            // Read cheques for the active company with the selected status filter
            String queryFilter = "SELECT id, cheque_no, sayyadi_id, kind, party_name, bank_name, due_date, amount, status FROM cheques WHERE org_id = ?";
            // Only fixed literals are appended, and the org id is bound through the ? placeholder.
            // For example, chequeFilter 2 gives "... WHERE org_id = ? AND status = 'IN_BANK' ORDER
            // BY id DESC".
            if (chequeFilter == 1) queryFilter += " AND status IN ('IN_PROGRESS','IN_HAND')";
            else if (chequeFilter == 2) queryFilter += " AND status = 'IN_BANK'";
            else if (chequeFilter == 3) queryFilter += " AND status = 'CLEARED'";
            else if (chequeFilter == 4) queryFilter += " AND status = 'BOUNCED'";
            // Sorting by id descending puts the most recently inserted cheques first.
            queryFilter += " ORDER BY id DESC";

            Cursor c = db.rawQuery(queryFilter, new String[]{String.valueOf(org.id)});
            int rowsCount = 0;
            // The getters read columns 0 to 8 in the order they appear in the SELECT. Changing
            // that column list means renumbering every getter below.
            while (c.moveToNext()) {
                rowsCount++;
                // These values are final so the row's click listener can capture them. The
                // lifecycle modal therefore receives the values as they were when the list was
                // drawn.
                final int id = c.getInt(0);
                final String chequeNo = c.getString(1);
                final String sayyadiId = c.getString(2);
                final String kind = c.getString(3);
                final String partyName = c.getString(4);
                final String bankName = c.getString(5);
                final String dueDate = c.getString(6);
                final long amt = c.getLong(7);
                final String status = c.getString(8);
                
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setBackground(UiKit.subtleBoxDrawable(this, 14));
                row.setPadding(UiKit.dp(this,12), UiKit.dp(this,10), UiKit.dp(this,12), UiKit.dp(this,10));
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.setMargins(0, UiKit.dp(this,4), 0, UiKit.dp(this,4));
                row.setLayoutParams(rlp);

                LinearLayout head = new LinearLayout(this);
                head.setOrientation(LinearLayout.HORIZONTAL);
                head.setGravity(android.view.Gravity.CENTER_VERTICAL);
                TextView n1 = new TextView(this);
                // The heading shows the cheque number with localized digits, followed by the party
                // name.
                n1.setText("#" + PersianUtils.localizeDigits(this, chequeNo) + " — " + partyName);
                n1.setTypeface(UiKit.bold(this)); n1.setTextSize(12.5f); n1.setTextColor(UiKit.textPrimary(this));
                head.addView(n1, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                // The status is mapped to a colour string and parsed here. Color.parseColor throws
                // IllegalArgumentException if the string cannot be parsed, which would abort the
                // whole render.
                int st_color = Color.parseColor(PersianUtils.chequeStatusColor(status));
                head.addView(UiKit.badge(this, PersianUtils.chequeStatusLocalized(this, status), st_color));
                row.addView(head);

                TextView n2 = new TextView(this);
                // The detail line joins the bank, the due date in the org's calendar and the
                // formatted amount. An ID line is added only when sayyadiId is neither null nor
                // empty.
                n2.setText(bankName + "  ·  " + PersianUtils.formatDateForCalendar(this, dueDate, org.calendarType) + "  ·  " + maskOrFmt(amt, bc) + (sayyadiId!=null&&!sayyadiId.isEmpty()?"\nID: "+sayyadiId:""));
                n2.setTypeface(UiKit.regular(this)); n2.setTextSize(11); n2.setTextColor(UiKit.textSecondary(this)); n2.setPadding(0, UiKit.dp(this,4),0,0);
                row.addView(n2);

                // Tapping a row opens the lifecycle modal with the captured id, number, kind,
                // status and amount.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        AppDialogs.showChequeLifecycleModal(MainActivity.this, dbHelper, id, chequeNo, kind, status, amt, MainActivity.this);
                    }
                });
                itemsCard.addView(row);
            }
            // The cursor is closed only after the loop has read every row.
            c.close();
            // rowsCount is 0 whenever the query returns no rows, including when a status filter
            // excludes every cheque.
            if (rowsCount == 0) {
                itemsCard.addView(UiKit.label(this, I18n.t(this, "هنوز چکی در این شرکت ثبت نشده است.", "No cheques recorded for this company yet.")));
            }
            contentContainer.addView(itemsCard);

        } else {
            // Tab 1: Bank receipts & payments
            LinearLayout bkCard = UiKit.card(this, I18n.t(this, "رسیدهای دریافت و دستورات پرداخت خزانه", "Bank Receipts & Payments"), org.name + "  ·  " + bc);
            LinearLayout bR = new LinearLayout(this); bR.setOrientation(LinearLayout.HORIZONTAL);
            // Both buttons open the same transfer modal. The boolean is true for a receipt and
            // false for a payment.
            Button rcBtn = UiKit.primaryButton(this, I18n.t(this, "+ رسید دریافت", "+ Receipt"), Color.parseColor("#10B981"));
            rcBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { AppDialogs.showTreasuryTransferModal(MainActivity.this, dbHelper, true, MainActivity.this); } });
            Button pyBtn = UiKit.primaryButton(this, I18n.t(this, "\u2212 دستور پرداخت", "\u2212 Payment"), Color.parseColor("#3B82F6"));
            pyBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { AppDialogs.showTreasuryTransferModal(MainActivity.this, dbHelper, false, MainActivity.this); } });
            // The two buttons share one weighted LayoutParams with weight 1 and zero width, so
            // they split the row equally.
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            bl.setMargins(UiKit.dp(this,3), 0,UiKit.dp(this,3),UiKit.dp(this,6));
            bR.addView(rcBtn, bl); bR.addView(pyBtn, bl);
            bkCard.addView(bR);

            // Column indexes follow the SELECT order: 0 date, 1 kind, 2 party_name, 3 bank_name, 4
            // amount.
            Cursor c = db.rawQuery("SELECT date, kind, party_name, bank_name, amount, notes FROM treasury_receipts WHERE org_id = ? ORDER BY id DESC", new String[]{String.valueOf(org.id)});
            int cnt = 0;
            while (c.moveToNext()) {
                cnt++;
                String tType = c.getString(1);
                // Only the exact kind "RECEIPT" counts as income. Any other kind, including null,
                // is drawn as a payment.
                boolean income = "RECEIPT".equals(tType);
                LinearLayout tRow = new LinearLayout(this); tRow.setOrientation(LinearLayout.VERTICAL);
                tRow.setBackground(UiKit.subtleBoxDrawable(this, 12));
                tRow.setPadding(UiKit.dp(this,12), UiKit.dp(this,9), UiKit.dp(this,12), UiKit.dp(this,9));
                LinearLayout.LayoutParams trlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                trlp.setMargins(0, UiKit.dp(this,3), 0, UiKit.dp(this,3)); tRow.setLayoutParams(trlp);

                TextView m1 = new TextView(this);
                // Income gets a plus prefix and payments get a Unicode minus sign. Both are
                // followed by the party name and the amount passed through maskOrFmt with the base
                // currency.
                m1.setText((income ? "+ " : "\u2212 ") + c.getString(2) + "  ·  " + maskOrFmt(c.getLong(4), bc));
                m1.setTypeface(UiKit.bold(this)); m1.setTextSize(12.2f);
                m1.setTextColor(income ? Color.parseColor("#10B981") : Color.parseColor("#F43F5E"));
                tRow.addView(m1);

                TextView m2 = new TextView(this);
                // The second line shows the bank name and the date formatted for the org's
                // calendar type.
                m2.setText(c.getString(3) + "  ·  " + PersianUtils.formatDateForCalendar(this, c.getString(0), org.calendarType));
                m2.setTypeface(UiKit.regular(this)); m2.setTextSize(10.8f); m2.setTextColor(UiKit.textSecondary(this));
                tRow.addView(m2);

                bkCard.addView(tRow);
            }
            c.close();
            // The empty message appears only when the org has no treasury rows, because this query
            // applies no other filter.
            if (cnt == 0) bkCard.addView(UiKit.label(this, I18n.t(this, "هنوز تراکنش خزانه\u200cداری ثبت نشده است.", "No bank transfers recorded yet.")));
            contentContainer.addView(bkCard);
        }
    }

}
