/*
 * Builds the corporate dashboard for the active organisation by reading balances and counts from
 * dbHelper and appending sections to contentContainer in a fixed order: the hero card, the
 * quick-action tiles, an optional alert row, the chart card, the treasury forecast card and the
 * recent-journal card. The method only appends views and never removes any. It expects dbHelper
 * and contentContainer to be assigned before it runs. The dashboardChartMode field is the one
 * piece of state that carries over between builds: a chart chip sets it and then calls
 * renderActiveWorkspaceContent.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The activity passes itself as the callback argument to every AppDialogs call below, through the
 * Refreshable and ShellRebuilder interfaces it implements.
 */
public class MainActivity extends Activity implements AppDialogs.Refreshable, AppDialogs.ShellRebuilder {
    /**
     * Every balance and count on the dashboard is read through this helper, and the same instance
     * is handed to each dialog opened from here.
     */
    private LocalAccountingDb dbHelper;
    /**
     * Parent that receives the dashboard sections in the order they are built.
     */
    private LinearLayout contentContainer;
    /**
     * A new TextView is assigned on every dashboard build, so this field always points at the
     * banner from the latest build.
     */
    private TextView statusBannerTv;
    /**
     * 0 selects the P&L bars, 1 the balance donut, and any other value the cash trend. It starts
     * at 0 and only the chart chips change it.
     */
    private int dashboardChartMode = 0;

    // ══════════════════════════════════════════════════════════
    // CORPORATE DASHBOARD
    // ══════════════════════════════════════════════════════════
    private void renderCorporateDashboardTab() {
        // The result is used without a null check, so an active organisation must exist.
        LocalAccountingDb.OrgProfile activeOrg = dbHelper.getActiveOrg();
        String baseCurrency = activeOrg.baseCurrency;
        I18n.CountryPreset preset = I18n.presetForCountry(activeOrg.countryCode);

        // 1. Calculate Pro Analytics Balances
        long cashBalance = dbHelper.getLiquidCashBalance();
        long corpRevenue = dbHelper.getTypeBalance("REVENUE");
        long corpRawExpense = dbHelper.getTypeBalance("EXPENSE");
        // The balance of account 5101 is kept apart from the other expenses: it becomes a separate
        // P&L bar and is removed from the net expense figure.
        long corpOwnerPayouts = dbHelper.getAccountBalance("5101");
        // For example, with raw expense 1000 and payouts 300 the net expense is 700. With payouts
        // of 1200 it is clamped to 0 rather than -200.
        long corpNetExpense = Math.max(0, corpRawExpense - corpOwnerPayouts);

        // 2. Build Enterprise Aurora Hero Dashboard Card
        UiKit.AuroraHeroContainer heroCard = new UiKit.AuroraHeroContainer(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the hero card spans the full width and
        // its height follows its content.
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(-1, -2);
        heroParams.setMargins(UiKit.dp(this, 4), UiKit.dp(this, 4), UiKit.dp(this, 4), UiKit.dp(this, 8));
        heroCard.setLayoutParams(heroParams);

        // --- Top Header Line (Country Preset & Switcher Trigger) ---
        LinearLayout topLine = new LinearLayout(this);
        topLine.setOrientation(LinearLayout.HORIZONTAL);
        topLine.setGravity(Gravity.CENTER_VERTICAL);

        // Joins the preset's short name, the country code and the base currency into a single
        // pill, each separated by a middle dot.
        String presetStr = preset.shortCountryName(this) + " · " + activeOrg.countryCode + " · " + baseCurrency;
        TextView countryTag = heroPillTag(presetStr);
        topLine.addView(countryTag);

        View space = new View(this);
        // A zero-width spacer with weight 1 takes up the remaining width, which pushes the switch
        // pill to the far end of the row.
        topLine.addView(space, new LinearLayout.LayoutParams(0, 1, 1.0f));

        // I18n.tr takes the label in Persian, English, Arabic and Russian, in that order.
        String btnSwitchTxt = I18n.tr(this, "تغییر / ثبت شرکت ▾", "Switch / Add Co. ▾", "تغيير الشركة ▾", "Сменить компанию ▾");
        TextView switchBtn = heroPillTag(btnSwitchTxt);
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDialogs.showWorkspaceSwitcherSheet(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        topLine.addView(switchBtn);
        heroCard.addView(topLine);

        // --- Balance Panels ---
        TextView labelLiquid = new TextView(this);
        labelLiquid.setText(I18n.tr(this, "موجودی نقد و بانک\u200cهای عملیاتی شرکت", "Corporate Cash & Operating Banks", "السيولة النقدية والبنكية للشركة", "Ликвидность и счета компании"));
        labelLiquid.setTypeface(UiKit.medium(this));
        labelLiquid.setTextSize(11.5f);
        labelLiquid.setTextColor(Color.parseColor("#CBD5E1"));
        labelLiquid.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 2));
        heroCard.addView(labelLiquid);

        TextView valLiquid = new TextView(this);
        valLiquid.setText(maskOrFmt(cashBalance, baseCurrency));
        valLiquid.setTypeface(UiKit.extraBold(this));
        valLiquid.setTextSize(22.5f);
        valLiquid.setTextColor(Color.WHITE);
        heroCard.addView(valLiquid);

        // Live Status Badge Banner
        statusBannerTv = new TextView(this);
        // Any calendarType other than "JALALI", including null, produces the second label, because
        // equals is called on the literal.
        String calendarBadgeTxt = "JALALI".equals(activeOrg.calendarType) ? "شمسی" : "میلادی";
        // Only the Persian text mentions the calendar. The other three languages show the VAT rate
        // alone.
        String sysState = I18n.tr(this, "● دفتر مستقل سازمان فعال | تقویم " + calendarBadgeTxt + " · مالیات " + activeOrg.defaultVatRate + "٪",
                             "● Isolated Multi-Entity SQLite Ledger | VAT " + activeOrg.defaultVatRate + "%",
                             "● دفتر مستقل نشط | ضريبة " + activeOrg.defaultVatRate + "%",
                             "● Изолированная книга активна | НДС " + activeOrg.defaultVatRate + "%");
        statusBannerTv.setText(sysState);
        statusBannerTv.setTypeface(UiKit.regular(this));
        statusBannerTv.setTextSize(10.2f);
        statusBannerTv.setTextColor(Color.parseColor("#A7F3D0"));
        statusBannerTv.setPadding(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 12));
        heroCard.addView(statusBannerTv);

        // Summary Grid inside Hero
        LinearLayout summaryRow = new LinearLayout(this);
        summaryRow.setOrientation(LinearLayout.HORIZONTAL);
        
        LinearLayout sub1 = heroMiniStat(I18n.tr(this, "درآمد فروش دوره", "Total Revenue",
                "إجمالي الإيرادات", "Выручка"), maskOrFmt(corpRevenue, baseCurrency), "#93C5FD");
        summaryRow.addView(sub1, new LinearLayout.LayoutParams(0, -2, 1.0f));
        
        View halfSpacer = new View(this);
        summaryRow.addView(halfSpacer, new LinearLayout.LayoutParams(UiKit.dp(this, 8), 1));

        // Net here is revenue minus the full raw expense, owner payouts included, which differs
        // from corpNetExpense. For example, revenue 5000 and expense 6000 give -1000, so the label
        // reads Net Loss and the value is drawn in red. A result of exactly zero counts as profit.
        String netLabel = corpRevenue - corpRawExpense >= 0
                ? I18n.tr(this, "سود خالص عملکرد", "Net Profit", "صافي الربح", "Чистая прибыль")
                : I18n.tr(this, "زیان خالص دوره", "Net Loss", "صافي الخسارة", "Убыток");
        LinearLayout sub2 = heroMiniStat(netLabel,
                maskOrFmt(corpRevenue - corpRawExpense, baseCurrency),
                (corpRevenue - corpRawExpense >= 0 ? "#34D399" : "#FCA5A5"));
        summaryRow.addView(sub2, new LinearLayout.LayoutParams(0, -2, 1.0f));
        
        heroCard.addView(summaryRow);

        contentContainer.addView(heroCard);

        // 3. Action Buttons Row
        LinearLayout intentRow = new LinearLayout(this);
        intentRow.setOrientation(LinearLayout.HORIZONTAL);
        intentRow.setPadding(UiKit.dp(this, 2), UiKit.dp(this, 2), UiKit.dp(this, 2), UiKit.dp(this, 6));

        LinearLayout invBtn = quickActionTile(2, UiKit.primaryAccent(this),
                I18n.tr(this, "فاکتور رسمی", "Invoice", "فاتورة", "Счёт"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                AppDialogs.showProInvoiceModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        intentRow.addView(invBtn, new LinearLayout.LayoutParams(0, -2, 1.0f));

        LinearLayout txBtn = quickActionTile(3, Color.parseColor("#3B82F6"),
                I18n.tr(this, "دریافت/پرداخت", "Treasury", "سند قبض/صرف", "Казна"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                AppDialogs.showTreasuryTransferModal(MainActivity.this, dbHelper, true, MainActivity.this);
            }
        });
        intentRow.addView(txBtn, new LinearLayout.LayoutParams(0, -2, 1.0f));

        LinearLayout voucherBtn = quickActionTile(4, Color.parseColor("#8B5CF6"),
                I18n.tr(this, "سند مرکب", "Journal", "قيد يومية", "Проводка"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                AppDialogs.showCompoundVoucherModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        intentRow.addView(voucherBtn, new LinearLayout.LayoutParams(0, -2, 1.0f));

        LinearLayout corpBtn = quickActionTile(20, Color.parseColor("#F59E0B"),
                I18n.tr(this, "ثبت شرکت جدید", "New Co.", "شركة جديدة", "+ Компания"),
                new View.OnClickListener() {
            @Override public void onClick(View v) {
                AppDialogs.showCreateCompanyModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        intentRow.addView(corpBtn, new LinearLayout.LayoutParams(0, -2, 1.0f));
        contentContainer.addView(intentRow);

        // 4. Due Operations Alert Row
        int unpaidCheques = dbHelper.getDueChequesCount();
        int lowStock = dbHelper.getLowStockItemsCount();
        // The alert row is built only when at least one count is positive. Otherwise no alert view
        // is added.
        if (unpaidCheques > 0 || lowStock > 0) {
            LinearLayout alertBox = new LinearLayout(this);
            alertBox.setOrientation(LinearLayout.HORIZONTAL);
            alertBox.setGravity(Gravity.CENTER_VERTICAL);
            alertBox.setBackground(UiKit.cardDrawable(this, 16.0f));
            alertBox.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 10), UiKit.dp(this, 14), UiKit.dp(this, 10));
            LinearLayout.LayoutParams alertBoxParams = new LinearLayout.LayoutParams(-1, -2);
            alertBoxParams.setMargins(UiKit.dp(this, 4), UiKit.dp(this, 2), UiKit.dp(this, 4), UiKit.dp(this, 6));
            alertBox.setLayoutParams(alertBoxParams);
            alertBox.addView(UiKit.iconSquircle(this, 16, Color.parseColor("#F59E0B"), 34));
            TextView tvNotice = new TextView(this);
            tvNotice.setTypeface(UiKit.medium(this));
            tvNotice.setTextSize(11.3f);
            tvNotice.setTextColor(UiKit.textPrimary(this));
            tvNotice.setPadding(UiKit.dp(this, 10), 0, UiKit.dp(this, 10), 0);
            // The Persian text formats both counts with PersianUtils.fmt, while the English text
            // concatenates the raw ints.
            tvNotice.setText(I18n.t(this, "هشدار عملیاتی شرکت: " + PersianUtils.fmt(this, unpaidCheques) + " چک در جریان وصول  ·  " + PersianUtils.fmt(this, lowStock) + " کالا زیر نقطه سفارش",
                               "Operational Alert: " + unpaidCheques + " pending cheques  ·  " + lowStock + " low-stock items"));
            alertBox.addView(tvNotice, new LinearLayout.LayoutParams(0, -2, 1.0f));
            contentContainer.addView(alertBox);
        }

        // 5. Financial analytics chart card
        LinearLayout chartContainer = UiKit.card(this,
                I18n.tr(this, "تحلیل گرافیکی عملکرد مالی شرکت", "Financial Performance Analytics",
                        "التحليل المالي للشركة", "Финансовая аналитика"),
                activeOrg.name + "  ·  " + baseCurrency);

        // Multi-Tab control strip for charts
        LinearLayout chartTabsStrip = new LinearLayout(this);
        chartTabsStrip.setOrientation(LinearLayout.HORIZONTAL);
        chartTabsStrip.setPadding(0, 0, 0, UiKit.dp(this, 8));

        String tabPnl = I18n.tr(this, "سود و زیان", "P&L Bars", "الأرباح", "Прибыль");
        String tabBsheet = I18n.tr(this, "ساختار ترازنامه", "Balance Mix", "الميزانية", "Баланс");
        String tabCf = I18n.tr(this, "روند نقدینگی", "Cash Trend", "السيولة", "Тренд");

        String[] modes = { tabPnl, tabBsheet, tabCf };
        // The chips are created in array order, so each chip's index i is the mode value it
        // selects.
        for (int i = 0; i < modes.length; i++) {
            TextView ct = filterChip(modes[i], dashboardChartMode == i);
            // The loop variable changes on each pass, so the anonymous listener captures a final
            // copy instead.
            final int cIdx = i;
            ct.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The new mode is stored in the field first, so the next build of this tab
                    // reads it when choosing the chart.
                    dashboardChartMode = cIdx;
                    renderActiveWorkspaceContent();
                }
            });
            chartTabsStrip.addView(ct);
        }
        chartContainer.addView(chartTabsStrip);

        // Sub-render chart panel based on mode
        if (dashboardChartMode == 0) {
            // The chart receives revenue, owner payouts, net expense and net result. For example,
            // 5000, 300, 700 and 4000 when raw expense is 1000.
            ProCharts.PnlComparisonChartView pnlChart = new ProCharts.PnlComparisonChartView(this,
                    corpRevenue, corpOwnerPayouts, corpNetExpense, corpRevenue - corpRawExpense);
            chartContainer.addView(pnlChart, new LinearLayout.LayoutParams(-1, UiKit.dp(this, 185)));
        } else if (dashboardChartMode == 1) {
            long aAssets = dbHelper.getTypeBalance("ASSET");
            long aLiab = dbHelper.getTypeBalance("LIABILITY");
            long aEq = dbHelper.getTypeBalance("EQUITY");
            String[] donutLabels = {
                I18n.t(this, "دارایی\u200cها", "Assets"), I18n.t(this, "بدهی\u200cها", "Liabilities"), I18n.t(this, "حقوق مالکانه", "Equity"), I18n.t(this, "سود دوره", "Net Profit")
            };
            // Negative balances become 0 before they reach the donut. For example, a net result of
            // -1000 is drawn as a zero slice, and the liabilities slice is handled the same way.
            long[] donutValues = { Math.max(0, aAssets), Math.max(0, aLiab), Math.max(0, aEq), Math.max(0, corpRevenue - corpRawExpense) };
            int[] donutColors = { Color.parseColor("#10B981"), Color.parseColor("#F59E0B"), Color.parseColor("#8B5CF6"), Color.parseColor("#3B82F6") };
            ProCharts.DonutBreakdownChartView donutChart = new ProCharts.DonutBreakdownChartView(this, baseCurrency, donutLabels, donutValues, donutColors);
            chartContainer.addView(donutChart, new LinearLayout.LayoutParams(-1, UiKit.dp(this, 175)));
        } else {
            // Five points are requested to line up with the five labels, T-4 through Now.
            long[] cfCurve = dbHelper.getRecentCashflowCurve(5);
            String[] cfLabels = { "T-4", "T-3", "T-2", "T-1", I18n.tr(this, "جاری", "Now", "الحالي", "Сейчас") };
            ProCharts.CashflowTrendChartView cfChart = new ProCharts.CashflowTrendChartView(this, cfLabels, cfCurve);
            chartContainer.addView(cfChart, new LinearLayout.LayoutParams(-1, UiKit.dp(this, 175)));
        }
        contentContainer.addView(chartContainer);

        // 5b. Treasury Liquidity Forecast
        contentContainer.addView(EnterpriseV7Suite.buildTreasuryForecastCard(this, dbHelper));

        // 6. Recent journal vouchers
        LinearLayout journalContainer = UiKit.card(this,
                I18n.tr(this, "آخرین اسناد حسابداری شرکت", "Recent Journal Vouchers",
                        "أحدث قيود اليومية", "Последние проводки"),
                I18n.tr(this, "برای مشاهده آرتیکل\u200cها یا صدور سند برگشتی روی هر سند بزنید",
                   "Tap any voucher to inspect lines or post reversal",
                   "اضغط لعرض التفاصيل", "Нажмите для деталей или сторно"));
        // Fills the journal card through appendCorporateJournalRows, passing 6 as its count
        // argument.
        appendCorporateJournalRows(journalContainer, 6);
        contentContainer.addView(journalContainer);

    }

}
