/*
 * Builds the personal-finance screen into contentContainer. It adds a hero card with net worth,
 * inflow and spending converted to the personal base currency, then a row of quick-action tiles
 * and a four-chip sub-tab bar, and then cards chosen by personalSubTab. Tapping a chip stores the
 * chosen index and calls renderActiveWorkspaceContent, so the screen is rebuilt from the new field
 * value. Every dialog and card builder receives dbHelper as its data source and this activity as
 * its callback argument. The method only appends views and never removes any from
 * contentContainer.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The activity passes itself as the Refreshable/ShellRebuilder argument to AppDialogs,
 * HolooProSuite, EnterpriseV7Suite and SyveroBankBridge calls, so those helpers can call back into
 * it after they change data.
 */
public class MainActivity extends Activity implements AppDialogs.Refreshable, AppDialogs.ShellRebuilder {

    /**
     * This is the single source for every total and raw query below, so it must be initialised
     * before renderPersonalOverviewTab runs.
     */
    private LocalAccountingDb dbHelper;
    /**
     * Every card built in renderPersonalOverviewTab is appended here in the order it is built.
     */
    private LinearLayout contentContainer;

    /**
     * Only chip clicks change this. Any value other than 1, 2 or 3 falls into the final else
     * branch and renders as tab 0.
     */
    private int personalSubTab = 0; // 0: health & overview, 1: gold & FX portfolio, 2: savings & loans, 3: split bills & budgets

    /**
     * Always draws the hero card, quick actions and chip bar. Tabs 1 and 3 then add two cards and
     * return early. Tab 2 adds two cards plus the obligations card, and tab 0 adds the health and
     * bridge cards plus the category chart and recent activity.
     */
    private void renderPersonalOverviewTab() {
        String baseCur = I18n.getPersonalBaseCurrency(this);
        // Net worth is wallets plus investments plus savings boxes minus remaining loans, all
        // already in the base currency. For example, 1,000 + 500 + 200 − 300 gives 1,400.
        long totalWalletAssets = dbHelper.getPersonalTotalNetWorthInBase(this) + dbHelper.getPersonalTotalInvestmentsInBase(this) + dbHelper.getPersonalTotalSavingsBoxesInBase(this) - dbHelper.getPersonalRemainingLoansInBase(this);
        // Income and expense totals are fetched once here and reused only by the hero mini stats.
        long totalInc = dbHelper.getPersonalTotalByKindInBase(this, "INCOME");
        long totalExp = dbHelper.getPersonalTotalByKindInBase(this, "EXPENSE");

        // -- Header Aurora Hero Container --
        UiKit.AuroraHeroContainer heroCard = new UiKit.AuroraHeroContainer(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the card spans the width and sizes its
        // height to its content.
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
        hp.setMargins(UiKit.dp(this, 4f), UiKit.dp(this, 4f), UiKit.dp(this, 4f), UiKit.dp(this, 8f));
        heroCard.setLayoutParams(hp);
        
        LinearLayout hTop = new LinearLayout(this); hTop.setOrientation(LinearLayout.HORIZONTAL); hTop.setGravity(Gravity.CENTER_VERTICAL);
        hTop.addView(heroPillTag(I18n.tr(this, "فضای حسابداری شخصی · مستقل", "Personal Space · Private", "المحاسبة الشخصية", "Личное пространство")));
        // A zero-width spacer with weight 1 takes all free space, which pushes the base-currency
        // pill to the opposite edge from the space tag.
        hTop.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView basePill = heroPillTag(I18n.tr(this, "ارز پیش‌فرض: ", "Base: ", "العملة: ", "Валюта: ") + baseCur + " ▾");
        // The modal gets this activity as its callback, so a change of base currency can come back
        // here for a redraw.
        basePill.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { AppDialogs.showPersonalCurrencySettingsModal(MainActivity.this, MainActivity.this); } });
        hTop.addView(basePill); heroCard.addView(hTop);
        
        TextView lab1 = new TextView(this); lab1.setText(I18n.tr(this, "خالص دارایی کیف‌پول‌های شخصی (تجمیعی)", "Total Personal Net Worth (Converted)", "إجمالي الثروة الشخصية", "Чистый личный капитал"));
        lab1.setTypeface(UiKit.medium(this)); lab1.setTextSize(11.5f); lab1.setTextColor(Color.parseColor("#CBD5E1"));
        lab1.setPadding(0, UiKit.dp(this, 12f), 0, UiKit.dp(this, 2f)); heroCard.addView(lab1);
        TextView val1 = new TextView(this); val1.setText(maskOrFmt(totalWalletAssets, baseCur));
        val1.setTypeface(UiKit.extraBold(this)); val1.setTextSize(23f); val1.setTextColor(Color.WHITE); heroCard.addView(val1);
        
        LinearLayout hrow = new LinearLayout(this); hrow.setOrientation(LinearLayout.HORIZONTAL); hrow.setPadding(0, UiKit.dp(this, 14f), 0, 0);
        hrow.addView(heroMiniStat(I18n.tr(this, "دریافتی‌های شخصی", "Total Inflow", "الدخل الشخصي", "Доходы"), "+" + maskOrFmt(totalInc, baseCur), "#34D399"), new LinearLayout.LayoutParams(0, -2, 1));
        // A fixed 8dp gap sits between two equal-weight columns, so the two stats always split the
        // remaining width evenly.
        hrow.addView(new View(this), new LinearLayout.LayoutParams(UiKit.dp(this, 8f), 1));
        hrow.addView(heroMiniStat(I18n.tr(this, "هزینه‌های شخصی", "Total Spending", "المصروفات", "Расходы"), "−" + maskOrFmt(totalExp, baseCur), "#FCA5A5"), new LinearLayout.LayoutParams(0, -2, 1));
        heroCard.addView(hrow);
        contentContainer.addView(heroCard);

        // -- Quick Action row --
        LinearLayout quickRow = new LinearLayout(this); quickRow.setOrientation(LinearLayout.HORIZONTAL); quickRow.setPadding(UiKit.dp(this, 2f), UiKit.dp(this, 2f), UiKit.dp(this, 2f), UiKit.dp(this, 6f));
        // The boolean picks the default kind of the transaction modal: false here for spending,
        // true on the next line for income.
        quickRow.addView(quickActionTile(14, Color.parseColor("#F43F5E"), I18n.tr(this, "ثبت هزینه", "Spend", "مصروف", "Расход"), new View.OnClickListener() { @Override public void onClick(View v) { AppDialogs.showPersonalTxModalWithDefault(MainActivity.this, dbHelper, false, MainActivity.this); } }), new LinearLayout.LayoutParams(0, -2, 1));
        quickRow.addView(quickActionTile(13, Color.parseColor("#10B981"), I18n.tr(this, "ثبت درآمد", "Income", "دخل", "Доход"), new View.OnClickListener() { @Override public void onClick(View v) { AppDialogs.showPersonalTxModalWithDefault(MainActivity.this, dbHelper, true, MainActivity.this); } }), new LinearLayout.LayoutParams(0, -2, 1));
        quickRow.addView(quickActionTile(15, Color.parseColor("#3B82F6"), I18n.tr(this, "انتقال ارزی", "FX Swap", "تحويل", "Перевод"), new View.OnClickListener() { @Override public void onClick(View v) { AppDialogs.showWalletTransferModal(MainActivity.this, dbHelper, MainActivity.this); } }), new LinearLayout.LayoutParams(0, -2, 1));
        quickRow.addView(quickActionTile(2, Color.parseColor("#0EA5E9"), I18n.tr(this, "پیامک بانکی", "Bank SMS", "رسالة بنكية", "СМС банка"), new View.OnClickListener() { @Override public void onClick(View v) { HolooProSuite.showSmartBankSmsModal(MainActivity.this, dbHelper, "", MainActivity.this); } }), new LinearLayout.LayoutParams(0, -2, 1));
        contentContainer.addView(quickRow);

        // -- Sub navigation filter bar --
        HorizontalScrollView filtersScroll = new HorizontalScrollView(this); filtersScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout fRow = new LinearLayout(this); fRow.setOrientation(LinearLayout.HORIZONTAL); fRow.setPadding(UiKit.dp(this, 4f), UiKit.dp(this, 2f), UiKit.dp(this, 4f), UiKit.dp(this, 8f));
        String[] subTabLabels = {
                I18n.tr(this, "📊 سلامت و داشبورد", "📊 Health & Overview", "📊 الصحة المالية", "📊 Обзор и индекс"),
                I18n.tr(this, "📈 پورتفوی طلا و ارز", "📈 Gold & FX Portfolio", "📈 محفظة الذهب", "📈 Золото и портфель"),
                I18n.tr(this, "🎯 پس‌انداز و وام", "🎯 Vaults & Loans", "🎯 الادخار والقروض", "🎯 Копилки и кредиты"),
                I18n.tr(this, "👥 دنگ سفر و بودجه", "👥 Split Bills & Budgets", "👥 \u062a\u0642\u0633\u064a\u0645 \u0648\u0645\u064a\u0632\u0627\u0646\u064a\u0629", "👥 Совместные и бюджет")
        };
        // The bound 4 is hard-coded and must match subTabLabels and the branches below. Adding a
        // label without changing it leaves the new chip unshown.
        for (int i = 0; i < 4; i++) {
            // A final copy of the loop index is needed because the anonymous listener captures it.
            // Capturing i directly would not compile.
            final int selPsi = i;
            // The chip is drawn as selected when its index equals the current personalSubTab.
            TextView chip = filterChip(subTabLabels[i], personalSubTab == i);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    personalSubTab = selPsi;
                    // The screen is rebuilt instead of patched, so every card re-reads the
                    // database with the new tab index.
                    renderActiveWorkspaceContent();
                }
            });
            fRow.addView(chip);
        }
        filtersScroll.addView(fRow); contentContainer.addView(filtersScroll);

        // Tabs 1 and 3 return here, so only tabs 0 and 2 reach the section below.
        if (personalSubTab == 1) {
            // -- TAB 1: پورتفوی طلا و ارز --
            contentContainer.addView(EnterpriseV7Suite.buildInvestmentPortfolioCard(this, dbHelper, this));
            contentContainer.addView(SyveroBankBridge.buildBridgeBannerCard(this, dbHelper, this));
            return;
        } else if (personalSubTab == 2) {
            // -- TAB 2: پس‌انداز و وام --
            contentContainer.addView(HolooProSuite.buildPersonalSavingsBoxesCard(this, dbHelper, this));
            contentContainer.addView(HolooProSuite.buildPersonalBankLoansCard(this, dbHelper, this));
        } else if (personalSubTab == 3) {
            // -- TAB 3: دنگ سفر و بودجه --
            contentContainer.addView(EnterpriseV7Suite.buildSplitExpensesCard(this, dbHelper, this));
            contentContainer.addView(HolooProSuite.buildCategoryBudgetsAndTagsCard(this, dbHelper, this));
            return;
        } else {
            // -- TAB 0: سلامت و داشبورد (Overview) --
            contentContainer.addView(EnterpriseV7Suite.buildFinancialHealthCard(this, dbHelper));
            contentContainer.addView(SyveroBankBridge.buildBridgeBannerCard(this, dbHelper, this));
        }

        // -- Debt & Receivables Ledger Card --
        if (personalSubTab == 2) {
            // Payables include both PAYABLE and SUBSCRIPTION obligations. Receivables are summed
            // separately, so each open obligation counts on exactly one side.
            long totalPayable = dbHelper.getPersonalOpenObligationTotalInBase(this, "PAYABLE") + dbHelper.getPersonalOpenObligationTotalInBase(this, "SUBSCRIPTION");
            long totalRec = dbHelper.getPersonalOpenObligationTotalInBase(this, "RECEIVABLE");
            
            LinearLayout debtCard = UiKit.card(this, I18n.tr(this, "سررسید طلب، بدهی، اقساط و اشتراک‌ها", "Debts, Loans & Subscriptions", "الديون والأقساط والاشتراكات", "Долги, кредиты и подписки"), I18n.tr(this, "طلب شما: +", "Owed to you: +", "لك: +", "Вам должны: +") + maskOrFmt(totalRec, baseCur) + "   ·   " + I18n.tr(this, "تعهد پرداخت: −", "Payable: −", "عليك: −", "К оплате: −") + maskOrFmt(totalPayable, baseCur));
            Button btnAddObl = UiKit.outlineButton(this, I18n.tr(this, "+ ثبت طلب، بدهی، قسط یا اشتراک ماهانه", "+ Add Debt / Loan / Subscription", "+ إضافة دين أو اشتراك", "+ Добавить долг / кредит / подписку"), Color.parseColor("#EC4899"));
            btnAddObl.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { AppDialogs.showPersonalObligationModal(MainActivity.this, dbHelper, MainActivity.this); } });
            debtCard.addView(btnAddObl);
            
            // Only OPEN obligations are listed, ordered by due_date value with the earliest first
            // and capped at six rows. Older rows beyond six are not shown on this card.
            Cursor oblCur = dbHelper.getReadableDatabase().rawQuery(
                "SELECT id, kind, title, counterparty, amount, currency, due_date FROM personal_obligations WHERE status = 'OPEN' ORDER BY due_date ASC LIMIT 6", null);
            while (oblCur.moveToNext()) {
                // The column values are held in locals that are never reassigned, so the row's
                // click listener can capture them for the settle modal.
                int id = oblCur.getInt(0); String kind = oblCur.getString(1); String title = oblCur.getString(2); String party = oblCur.getString(3);
                long amt = oblCur.getLong(4); String curr = oblCur.getString(5); String dueDate = oblCur.getString(6);
                // Any kind other than RECEIVABLE, including SUBSCRIPTION, is drawn as outgoing,
                // with "−" and amber text.
                boolean isReceivable = "RECEIVABLE".equals(kind);
                
                LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackground(UiKit.subtleBoxDrawable(this, 12f)); row.setPadding(UiKit.dp(this, 11f), UiKit.dp(this, 9f), UiKit.dp(this, 11f), UiKit.dp(this, 9f));
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.setMargins(0, UiKit.dp(this, 4f), 0, UiKit.dp(this, 2f)); row.setLayoutParams(rp);
                
                LinearLayout infoCol = new LinearLayout(this); infoCol.setOrientation(LinearLayout.VERTICAL);
                TextView t1 = new TextView(this); t1.setText(title + (party != null && !party.isEmpty() ? " · " + party : ""));
                t1.setTypeface(UiKit.bold(this)); t1.setTextSize(11.8f); t1.setTextColor(UiKit.textPrimary(this)); infoCol.addView(t1);
                // Unlike the header totals, each row shows its amount in its own stored currency,
                // without conversion to the base currency.
                TextView t2 = new TextView(this); t2.setText(PersianUtils.formatDate(this, dueDate) + "  ·  " + (isReceivable ? "+" : "−") + maskOrFmt(amt, curr));
                t2.setTypeface(UiKit.medium(this)); t2.setTextSize(10.6f); t2.setTextColor(isReceivable ? Color.parseColor("#10B981") : Color.parseColor("#F59E0B")); infoCol.addView(t2);
                row.addView(infoCol, new LinearLayout.LayoutParams(0, -2, 1));
                
                row.addView(UiKit.badge(this, I18n.tr(this, "تسویه", "Settle", "تسوية", "Погасить"), isReceivable ? Color.parseColor("#10B981") : Color.parseColor("#EC4899")));
                // The settle modal receives the row's id, title, amount, currency and kind as they
                // were read, not re-queried at click time.
                row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { AppDialogs.showSettleObligationModal(MainActivity.this, dbHelper, id, title, amt, curr, kind, MainActivity.this); } });
                debtCard.addView(row);
            } oblCur.close(); contentContainer.addView(debtCard);
        } else {
            // -- Personal Category Spending Distributions (Only in Tab 0) --
            LinearLayout catCard = UiKit.card(this, I18n.tr(this, "ترکیب هزینه‌های شخصی بر اساس دسته‌بندی", "Personal Spending by Category", "توزيع المصروفات الشخصية", "Структура личных расходов"), I18n.tr(this, "محاسبه‌شده به ارز پیش‌فرض انتخابی (" + baseCur + ")", "Converted into " + baseCur, "محسوب بعملة " + baseCur, "В пересчёте на " + baseCur));
            // Expense rows whose category equals the literal in the WHERE clause are skipped, so
            // they add nothing to the chart.
            Cursor catCur = dbHelper.getReadableDatabase().rawQuery("SELECT category, amount, currency FROM personal_transactions WHERE kind='EXPENSE' AND category != 'انتقال بین کیف‌پول‌ها'", null);
            // The four labels line up by index with catTotals and with the four colours passed to
            // the chart.
            String[] catNames = {I18n.t(this, "مسکن و قبوض", "Housing"), I18n.t(this, "خوراک و خرید", "Living"), I18n.t(this, "اشتراک و سرور", "Tech/Cloud"), I18n.t(this, "سایر هزینه‌ها", "Other")};
            long[] catTotals = {0, 0, 0, 0};
            while (catCur.moveToNext()) {
                String cat = catCur.getString(0); long amt = catCur.getLong(1); String curr = catCur.getString(2);
                // Each row is converted on its own before bucketing, so mixed-currency expenses
                // add up in the base currency.
                long converted = I18n.convertCurrency(this, amt, curr, baseCur);
                // Buckets are matched by substring in the order Housing, Food, Cloud, Other, and
                // the first match wins. For example, "Food & Groceries" contains "Food" and goes
                // into bucket 1, shown as "Living", while an unmatched "Travel" goes into bucket
                // 3.
                if (cat.contains("مسکن") || cat.contains("Housing")) catTotals[0] += converted; else if (cat.contains("خوراک") || cat.contains("Food")) catTotals[1] += converted; else if (cat.contains("سرور") || cat.contains("هوش") || cat.contains("Cloud")) catTotals[2] += converted; else catTotals[3] += converted;
            } catCur.close();
            ProCharts.DonutBreakdownChartView chart = new ProCharts.DonutBreakdownChartView(this, baseCur, catNames, catTotals, new int[]{Color.parseColor("#3B82F6"), Color.parseColor("#10B981"), Color.parseColor("#8B5CF6"), Color.parseColor("#F59E0B")});
            // The chart gets a fixed height of 165dp and the full card width.
            catCard.addView(chart, new LinearLayout.LayoutParams(-1, UiKit.dp(this, 165f)));
            contentContainer.addView(catCard);

            // -- Personal Activity logs (Only in Tab 0) --
            LinearLayout actCard = UiKit.card(this, I18n.tr(this, "آخرین تراکنش‌های شخصی", "Recent Personal Activity", "أحدث العمليات الشخصية", "Последние личные операции"), I18n.tr(this, "فقط تراکنش‌های کیف‌پول‌های شخصی شما", "Isolated from all company books", "منفصل عن الشركات", "Отдельно от компаний"));
            // Recent transaction rows are appended into actCard by appendPersonalTxRows with the
            // arguments 5, 0 and "" before the card is added to the container.
            appendPersonalTxRows(actCard, 5, 0, "");
            contentContainer.addView(actCard);
        }
    }

}
