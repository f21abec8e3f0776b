/*
 * Builds the corporate side of the workspace: a row of four sub-tab chips followed by the cards of
 * whichever sub-tab systemSubTab selects, all appended to contentContainer. Tab 0 lists companies
 * and a consolidated group summary, tab 1 the chart of accounts and journal, tab 2 report exports
 * and type totals, and every other index payroll, fixed assets and the appearance and security
 * cards. Data comes from LocalAccountingDb, through its helper methods or through raw queries
 * filtered by the active org id. A chip click stores its index and calls
 * renderActiveWorkspaceContent. Switching company instead calls setActiveOrgId and then
 * buildMainAppShell, and the modals receive this activity back as their callback.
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
import android.widget.Toast;
import java.util.List;

/**
 * Implements AppDialogs.Refreshable and AppDialogs.ShellRebuilder so that the AppDialogs modals,
 * which get MainActivity.this as their last argument, can call back into this activity when they
 * finish.
 */
public class MainActivity extends Activity implements AppDialogs.Refreshable, AppDialogs.ShellRebuilder {

    /**
     * Every card built here is appended to this container and nothing is removed from it, so any
     * clearing between renders has to happen before renderCorporateLedgerAndOrgsTab runs.
     */
    private LinearLayout contentContainer;
    /**
     * Single database helper shared by all tabs and by every modal and export opened from them; it
     * supplies the active org, the org list, balances and the readable database for the raw
     * queries.
     */
    private LocalAccountingDb dbHelper;

    /**
     * Index of the selected corporate sub-tab: 0, 1 and 2 each have their own branch, and any
     * other value falls through to the payroll and system branch. Because it is a field, the
     * choice survives re-renders and org switches within this activity.
     */
    private int systemSubTab = 0;

    /**
     * Appends the chip strip and then the chosen sub-tab's cards to contentContainer, reading the
     * active org once at the start so that every card and query on this pass uses the same org id
     * and currency.
     */
    private void renderCorporateLedgerAndOrgsTab() {
        // The code assumes getActiveOrg returns an org: a null here would throw on the next line,
        // when baseCurrency is read.
        LocalAccountingDb.OrgProfile activeOrg = dbHelper.getActiveOrg();
        String currency = activeOrg.baseCurrency;

        // The chips sit in a horizontal scroll view, so the four labels can scroll sideways when
        // they are wider than the screen; the scrollbar is hidden.
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.setHorizontalScrollBarEnabled(false);

        LinearLayout subtabLayout = new LinearLayout(this);
        subtabLayout.setOrientation(LinearLayout.HORIZONTAL);
        subtabLayout.setPadding(UiKit.dp(this, 4), UiKit.dp(this, 2), UiKit.dp(this, 4), UiKit.dp(this, 6));

        String[] labels = {
                I18n.tr(this, "شرکت‌ها و کشورها", "Companies", "الشركات", "Компании"),
                I18n.tr(this, "دفترکل و کدینگ", "Ledger & COA", "دفتر الأستاذ", "План счетов"),
                I18n.tr(this, "تراز و گزارش PDF", "Reports & PDF", "التقارير", "Отчёты PDF"),
                I18n.tr(this, "حقوق، اموال و سیستم", "Payroll & System", "الرواتب والنظام", "Система")
        };

        // One chip per label, in label order; a chip is drawn selected only when its index equals
        // systemSubTab.
        for (int i = 0; i < labels.length; i++) {
            TextView chip = filterChip(labels[i], systemSubTab == i);
            // The loop variable changes on each pass, so each listener captures its own final
            // copy; tapping the third chip stores 2.
            final int sIdx = i;
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    systemSubTab = sIdx;
                    // Re-renders right after the index changes, so the newly highlighted chip and
                    // its tab's cards show together.
                    renderActiveWorkspaceContent();
                }
            });
            subtabLayout.addView(chip);
        }
        hsv.addView(subtabLayout);
        contentContainer.addView(hsv);

        // Tab 0: the company list plus a group summary converted into the user's personal base
        // currency.
        if (systemSubTab == 0) {
            LinearLayout cardOrgHub = UiKit.card(this, 
                I18n.tr(this, "مدیریت چندشرکتی و چندکشوری", "Multi-Company & Multi-Country Hub", "إدارة الشركات متعددة الدول", "Управление мульти-компаниями"),
                I18n.tr(ctxOrSelf(), "هر شرکت دارای دفترکل، ارز پایه، نرخ مالیات و گزارش‌های کاملاً ایزوله است", "Register unlimited companies across Iran, Russia, UAE, Turkey, EU & Global", "سجل عدداً غير محدود من الشركات", "Неограниченное число компаний в разных странах")
            );
            
            // Registering a company opens a modal that gets the helper and this activity as its
            // callback; this tab does not re-read the org list until it is drawn again.
            Button btnAddOrg = UiKit.primaryButton(this, I18n.t(this, "+ ثبت شرکت جدید در ایران یا سایر کشورها", "+ Register New Company (Multi-Country)"), UiKit.primaryAccent(this));
            btnAddOrg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppDialogs.showCreateCompanyModal(MainActivity.this, dbHelper, MainActivity.this);
                }
            });
            cardOrgHub.addView(btnAddOrg);

            // Fetched once and used both for the company rows and for the consolidation loop
            // below, so both show the same set of companies.
            List<LocalAccountingDb.OrgProfile> orgs = dbHelper.getOrganizations();
            for (int i = 0; i < orgs.size(); i++) {
                final LocalAccountingDb.OrgProfile o = orgs.get(i);
                // Compares ids rather than object references, so the active row is found even when
                // getActiveOrg and getOrganizations return separate objects.
                boolean isActiveOrg = (o.id == activeOrg.id);
                
                LinearLayout orgRow = new LinearLayout(this);
                orgRow.setOrientation(LinearLayout.HORIZONTAL);
                orgRow.setGravity(Gravity.CENTER_VERTICAL);
                orgRow.setBackground(UiKit.subtleBoxDrawable(this, 14));
                orgRow.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 11), UiKit.dp(this, 12), UiKit.dp(this, 11));
                
                LinearLayout.LayoutParams orgP = new LinearLayout.LayoutParams(-1, -2);
                orgP.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 4));
                orgRow.setLayoutParams(orgP);

                // The icon uses the primary accent for the active company and the secondary text
                // colour for all others, matching the badge colour chosen further down.
                View iconView = UiKit.iconSquircle(this, 20, isActiveOrg ? UiKit.primaryAccent(this) : UiKit.textSecondary(this), 36);
                orgRow.addView(iconView);

                LinearLayout details = new LinearLayout(this);
                details.setOrientation(LinearLayout.VERTICAL);
                details.setPadding(UiKit.dp(this, 10), 0, UiKit.dp(this, 8), 0);

                TextView txtName = new TextView(this);
                txtName.setText(o.name);
                txtName.setTypeface(UiKit.bold(this));
                txtName.setTextSize(12.6f);
                txtName.setTextColor(UiKit.textPrimary(this));
                details.addView(txtName);

                TextView txtDetails = new TextView(this);
                // Builds one summary line. For an org with countryCode "AE", baseCurrency "AED",
                // defaultVatRate 5 and calendar type X, it reads "<short name> (AE)  ·  AED  ·
                // VAT 5%  ·  X".
                txtDetails.setText(I18n.presetForCountry(o.countryCode).shortCountryName(this) + " (" + o.countryCode + ")  ·  " + o.baseCurrency + "  ·  VAT " + o.defaultVatRate + "%  ·  " + o.calendarType);
                txtDetails.setTypeface(UiKit.regular(this));
                txtDetails.setTextSize(10.8f);
                txtDetails.setTextColor(UiKit.textSecondary(this));
                details.addView(txtDetails);
                
                // Zero width with weight 1 lets the details column take all the space left over,
                // which keeps the badge at the far end of the row.
                orgRow.addView(details, new LinearLayout.LayoutParams(0, -2, 1));

                String badgeLabel = isActiveOrg ? I18n.t(this, "فعال ✓", "Active ✓") : I18n.t(this, "انتخاب", "Switch");
                View tagActive = UiKit.badge(this, badgeLabel, isActiveOrg ? UiKit.primaryAccent(this) : Color.parseColor("#64748B"));
                orgRow.addView(tagActive);

                // Tapping any row, including the already active one, stores that org as active and
                // rebuilds the whole shell rather than only this tab's content.
                orgRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dbHelper.setActiveOrgId(o.id);
                        buildMainAppShell();
                    }
                });
                cardOrgHub.addView(orgRow);
            }

            // Edits the settings of the active company only; which org that is was fixed by
            // setActiveOrgId before this render.
            Button btnEditOrg = UiKit.outlineButton(this, I18n.t(this, "ویرایش ارز پایه، تقویم و مالیات شرکت فعلی", "Configure Active Company Settings"), UiKit.secondaryAccent(this));
            LinearLayout.LayoutParams bep = new LinearLayout.LayoutParams(-1, -2);
            bep.setMargins(0, UiKit.dp(this, 6), 0, 0);
            btnEditOrg.setLayoutParams(bep);
            btnEditOrg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppDialogs.showEditActiveCompanyModal(MainActivity.this, dbHelper, MainActivity.this);
                }
            });
            cardOrgHub.addView(btnEditOrg);

            contentContainer.addView(cardOrgHub);
            
            // Target currency for the consolidation. It comes from a personal setting, not from
            // any org, so companies with different base currencies can be summed together.
            String homeCurrency = I18n.getPersonalBaseCurrency(this);
            long groupCash = 0;
            long groupRevenue = 0;
            long groupNetProfit = 0;
            
            // Each org's cash, revenue and expense are read in that org's base currency and
            // converted one figure at a time. Net profit is converted from the difference: revenue
            // 1000 and expense 400 send 600 through convertCurrency, rather than subtracting the
            // two converted amounts.
            for (int i = 0; i < orgs.size(); i++) {
                LocalAccountingDb.OrgProfile op = orgs.get(i);
                long dC = dbHelper.getLiquidCashForOrg(op.id);
                long rev = dbHelper.getTypeBalanceForOrg(op.id, "REVENUE");
                long exp = dbHelper.getTypeBalanceForOrg(op.id, "EXPENSE");
                
                groupCash += I18n.convertCurrency(this, dC, op.baseCurrency, homeCurrency);
                groupRevenue += I18n.convertCurrency(this, rev, op.baseCurrency, homeCurrency);
                groupNetProfit += I18n.convertCurrency(this, (rev - exp), op.baseCurrency, homeCurrency);
            }
            
            LinearLayout cardGroupConsolidated = UiKit.card(this, 
                I18n.tr(this, "نمای تجمیعی هلدینگ چندشرکتی (" + homeCurrency + ")", "Consolidated Multi-Company Holding (" + homeCurrency + ")", "الملخص الموحد للشركات (" + homeCurrency + ")", "Консолидированный холдинг (" + homeCurrency + ")"),
                I18n.tr(this, "تبدیل خودکار عملکرد همه شرکت‌های ثبت‌شده به ارز مرجع شما", "Cross-country cash & net profit rollup across all companies", "تجميع السيولة والأرباح لجميع الشركات", "Сводная ликвидность и чистая прибыль всех компаний")
            );
            
            TextView txtGrp = new TextView(this);
            txtGrp.setTypeface(UiKit.semiBold(this));
            txtGrp.setTextSize(11.8f);
            txtGrp.setTextColor(UiKit.textPrimary(this));
            // The three totals are joined into one text block with line breaks, and each is
            // formatted in homeCurrency through maskOrFmt, like every other amount on these tabs.
            txtGrp.setText(I18n.tr(this, "• نقدینگی تجمیعی شرکت‌ها:  ", "• Group Liquid Cash:  ", "• السيولة المجمعة:  ", "• Сводная ликвидность:  ") + maskOrFmt(groupCash, homeCurrency) + "\n" +
                           I18n.tr(this, "• فروش تجمیعی گروه:  ", "• Group Revenue:  ", "• إيرادات المجموعة:  ", "• Сводная выручка:  ") + maskOrFmt(groupRevenue, homeCurrency) + "\n" +
                           I18n.tr(this, "• سود خالص تجمیعی:  ", "• Group Net Profit:  ", "• صافي ربح المجموعة:  ", "• Чистая прибыль группы:  ") + maskOrFmt(groupNetProfit, homeCurrency));
            cardGroupConsolidated.addView(txtGrp);
            contentContainer.addView(cardGroupConsolidated);

            // The bank bridge banner is appended last on this tab and receives the helper and this
            // activity.
            contentContainer.addView(SyveroBankBridge.buildBridgeBannerCard(this, dbHelper, this));
            
        } else if (systemSubTab == 1) {
            // Tab 1: the active org's chart of accounts with live balances, followed by its
            // general journal.
            LinearLayout cardCoa = UiKit.card(this, 
                I18n.tr(this, "درخت سرفصل حساب‌ها و کاردکس معین", "Chart of Accounts & Subledger", "دليل الحسابات والأستاذ المساعد", "План счетов и субконто"),
                activeOrg.name + "  ·  " + currency
            );

            LinearLayout actionRow = new LinearLayout(this);
            actionRow.setOrientation(LinearLayout.HORIZONTAL);

            Button btnPostOrg = UiKit.primaryButton(this, I18n.tr(this, "+ ثبت سند مرکب", "+ Compound Voucher", "+ قيد مركب", "+ Сложная проводка"), UiKit.primaryAccent(this));
            btnPostOrg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppDialogs.showCompoundVoucherModal(MainActivity.this, dbHelper, MainActivity.this);
                }
            });

            Button btnNewAcc = UiKit.outlineButton(this, I18n.tr(this, "+ سرفصل جدید", "+ New Account", "+ حساب جديد", "+ Новый счёт"), UiKit.secondaryAccent(this));
            btnNewAcc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppDialogs.showNewAccountModal(MainActivity.this, dbHelper, MainActivity.this);
                }
            });

            // Both buttons share one params object with weight 1 and zero width, so they split the
            // row into equal halves with the same margins.
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, -2, 1);
            ap.setMargins(UiKit.dp(this, 3), 0, UiKit.dp(this, 3), UiKit.dp(this, 6));
            actionRow.addView(btnPostOrg, ap);
            actionRow.addView(btnNewAcc, ap);
            cardCoa.addView(actionRow);

            // The accounts query binds the org id as a string argument and orders rows by code, so
            // only the active company's accounts are listed.
            SQLiteDatabase sdb = dbHelper.getReadableDatabase();
            Cursor cAcc = sdb.rawQuery("SELECT code, name, type FROM accounts WHERE org_id = ? ORDER BY code ASC", new String[]{String.valueOf(activeOrg.id)});
            while (cAcc.moveToNext()) {
                // The code, name and type are final because the row's click listener captures them
                // to open that account's cardex.
                final String accCode = cAcc.getString(0);
                final String accName = cAcc.getString(1);
                final String accType = cAcc.getString(2);
                
                // One balance lookup per account row, so the number of queries grows with the size
                // of the chart.
                long live = dbHelper.getAccountBalance(accCode);

                LinearLayout accRow = new LinearLayout(this);
                accRow.setOrientation(LinearLayout.HORIZONTAL);
                accRow.setGravity(Gravity.CENTER_VERTICAL);
                accRow.setBackground(UiKit.subtleBoxDrawable(this, 12));
                accRow.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 9), UiKit.dp(this, 12), UiKit.dp(this, 9));
                
                LinearLayout.LayoutParams arp = new LinearLayout.LayoutParams(-1, -2);
                arp.setMargins(0, UiKit.dp(this, 3), 0, UiKit.dp(this, 3));
                accRow.setLayoutParams(arp);

                LinearLayout texts = new LinearLayout(this);
                texts.setOrientation(LinearLayout.VERTICAL);
                
                TextView tCode = new TextView(this);
                // Only the digits of the account code are localized; the name is shown as stored.
                tCode.setText(PersianUtils.localizeDigits(this, accCode) + " — " + accName);
                tCode.setTypeface(UiKit.bold(this));
                tCode.setTextSize(11.8f);
                tCode.setTextColor(UiKit.textPrimary(this));
                texts.addView(tCode);

                TextView tSub = new TextView(this);
                // The second line pairs the localized account type with the live balance in the
                // org's currency; the badge added below repeats the type in its type colour.
                tSub.setText(PersianUtils.accountTypeLocalized(this, accType) + "  ·  " + maskOrFmt(live, currency));
                tSub.setTypeface(UiKit.regular(this));
                tSub.setTextSize(10.6f);
                tSub.setTextColor(UiKit.textSecondary(this));
                texts.addView(tSub);
                
                accRow.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
                View tType = UiKit.badge(this, PersianUtils.accountTypeLocalized(this, accType), PersianUtils.accountTypeColor(accType));
                accRow.addView(tType);

                accRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the account's cardex with its code, name and type; no callback is
                        // passed, so nothing here re-renders when that modal closes.
                        AppDialogs.showAccountCardexModal(MainActivity.this, dbHelper, accCode, accName, accType);
                    }
                });
                cardCoa.addView(accRow);
            }
            // Closed only after every row has been built, because the values are copied out of the
            // cursor while the rows are created.
            cAcc.close();
            contentContainer.addView(cardCoa);

            LinearLayout cardAuditLog = UiKit.card(this, I18n.t(this, "دفتر روزنامه اسناد شرکت", "General Journal"), activeOrg.name);
            // Fills the journal card through appendCorporateJournalRows, passing 30.
            appendCorporateJournalRows(cardAuditLog, 30);
            contentContainer.addView(cardAuditLog);
            
        } else if (systemSubTab == 2) {
            // Tab 2: exports of the trial balance, totals per account type, and the six-column
            // trial balance card.
            LinearLayout cardReports = UiKit.card(this, 
                I18n.t(this, "گزارش‌های رسمی مالی، تراز آزمایشی و خروجی چاپی", "Financial Statements & Official Exports"),
                activeOrg.name + "  ·  " + activeOrg.countryCode + "  ·  " + currency
            );

            Button btnExportPdf = UiKit.primaryButton(this, I18n.t(this, "خروجی تراز آزمایشی و سود و زیان (PDF رسمی A4)", "Export Official Trial Balance & P&L PDF"), UiKit.primaryAccent(this));
            btnExportPdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The PDF and the CSV export below both get the activity and the helper, and
                    // both produce and share the file from within the click.
                    PdfReportEngine.exportAndShareTrialBalancePdf(MainActivity.this, dbHelper);
                }
            });
            cardReports.addView(btnExportPdf);

            Button btnExportCsv = UiKit.outlineButton(this, I18n.t(this, "خروجی فایل اکسل تراز آزمایشی (UTF-8 CSV)", "Export Excel CSV Trial Balance"), Color.parseColor("#2563EB"));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
            cp.setMargins(0, UiKit.dp(this, 6), 0, UiKit.dp(this, 8));
            btnExportCsv.setLayoutParams(cp);
            btnExportCsv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PdfReportEngine.exportAndShareTrialBalanceCsv(MainActivity.this, dbHelper);
                }
            });
            cardReports.addView(btnExportCsv);
            
            // Classification sums
            String[] typesMap = {"ASSET", "LIABILITY", "EQUITY", "REVENUE", "EXPENSE"};
            // One row per account type in a fixed order (asset, liability, equity, revenue,
            // expense). Each row shows the localized type name in its type colour and the total
            // from getTypeBalance, formatted in the active org's currency.
            for (int i = 0; i < typesMap.length; i++) {
                String t = typesMap[i];
                long val = dbHelper.getTypeBalance(t);
                
                LinearLayout rowT = new LinearLayout(this);
                rowT.setOrientation(LinearLayout.HORIZONTAL);
                rowT.setBackground(UiKit.subtleBoxDrawable(this, 10));
                rowT.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 9), UiKit.dp(this, 12), UiKit.dp(this, 9));
                LinearLayout.LayoutParams rpT = new LinearLayout.LayoutParams(-1, -2);
                rpT.setMargins(0, UiKit.dp(this, 3), 0, UiKit.dp(this, 3));
                rowT.setLayoutParams(rpT);
                
                TextView tLabel = new TextView(this);
                tLabel.setText(PersianUtils.accountTypeLocalized(this, t));
                tLabel.setTypeface(UiKit.bold(this));
                tLabel.setTextColor(PersianUtils.accountTypeColor(t));
                tLabel.setTextSize(12f);
                rowT.addView(tLabel, new LinearLayout.LayoutParams(0, -2, 1));
                
                TextView tVal = new TextView(this);
                tVal.setText(maskOrFmt(val, currency));
                tVal.setTypeface(UiKit.bold(this));
                tVal.setTextColor(UiKit.textPrimary(this));
                tVal.setTextSize(12f);
                rowT.addView(tVal);
                
                cardReports.addView(rowT);
            }
            contentContainer.addView(cardReports);

            // The six-column trial balance card is appended after the type totals and is built by
            // EnterpriseV7Suite from the same helper.
            contentContainer.addView(EnterpriseV7Suite.buildSixColumnTrialBalanceCard(this, dbHelper));
        } else {
            // Last branch, reached for index 3 or any other value: payroll, the fixed asset
            // register, then the appearance, cloud, security and backup cards.
            LinearLayout cardPayroll = UiKit.card(this, 
                I18n.tr(this, "امور پرسنلی، حقوق و دستمزد و فیش حقوقی", "Payroll & Official Payslips", "الرواتب وكشوف الأجور", "Расчёт зарплаты и расчётные листы"),
                activeOrg.name + "  ·  " + activeOrg.countryCode + "  ·  " + currency
            );

            Button btnPayrollRun = UiKit.primaryButton(this, I18n.tr(this, "+ محاسبه حقوق پرسنل و صدور فیش PDF", "+ Calculate Payroll & PDF Payslip", "+ حساب الرواتب وكشف PDF", "+ Начислить зарплату и PDF лист"), Color.parseColor("#8B5CF6"));
            btnPayrollRun.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppDialogs.showPayrollModal(MainActivity.this, dbHelper, MainActivity.this);
                }
            });
            cardPayroll.addView(btnPayrollRun);

            SQLiteDatabase ds = dbHelper.getReadableDatabase();
            // Shows at most the ten most recent payroll runs of the active org, newest first by
            // id.
            Cursor cPayroll = ds.rawQuery("SELECT id, period_label, employee_name, gross_amount, deduction_amount, net_amount FROM payroll_runs WHERE org_id = ? ORDER BY id DESC LIMIT 10", new String[]{String.valueOf(activeOrg.id)});
            while (cPayroll.moveToNext()) {
                // Every column is captured as a final value so that a row tap can rebuild that
                // payslip without querying the database again.
                final long pid = cPayroll.getLong(0);
                final String per = cPayroll.getString(1);
                final String emp = cPayroll.getString(2);
                final long gr = cPayroll.getLong(3);
                final long dd = cPayroll.getLong(4);
                final long nt = cPayroll.getLong(5);
                
                LinearLayout rowPay = new LinearLayout(this);
                rowPay.setOrientation(LinearLayout.HORIZONTAL);
                rowPay.setGravity(Gravity.CENTER_VERTICAL);
                rowPay.setBackground(UiKit.subtleBoxDrawable(this, 12));
                rowPay.setPadding(UiKit.dp(this, 11), UiKit.dp(this, 9), UiKit.dp(this, 11), UiKit.dp(this, 9));
                LinearLayout.LayoutParams rPay = new LinearLayout.LayoutParams(-1, -2);
                rPay.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 2));
                rowPay.setLayoutParams(rPay);
                
                LinearLayout texts = new LinearLayout(this);
                texts.setOrientation(LinearLayout.VERTICAL);
                
                TextView e1 = new TextView(this);
                e1.setText(emp + "  (" + per + ")");
                e1.setTypeface(UiKit.bold(this));
                e1.setTextSize(11.8f);
                e1.setTextColor(UiKit.textPrimary(this));
                texts.addView(e1);
                
                TextView e2 = new TextView(this);
                e2.setText(I18n.tr(this, "خالص پرداختی: ", "Net: ", "الصافي: ", "На руки: ") + maskOrFmt(nt, currency));
                e2.setTypeface(UiKit.medium(this));
                e2.setTextSize(10.8f);
                e2.setTextColor(Color.parseColor("#10B981"));
                texts.addView(e2);
                
                rowPay.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
                View tgPdf = UiKit.badge(this, "PDF", Color.parseColor("#8B5CF6"));
                rowPay.addView(tgPdf);
                
                rowPay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The payslip PDF is built from the stored gross, deduction and net
                        // amounts plus the run id and period, so it shows the values saved for
                        // that run.
                        PdfReportEngine.exportAndSharePayslipPdf(MainActivity.this, dbHelper, per, emp, gr, dd, nt, pid);
                    }
                });
                cardPayroll.addView(rowPay);
            }
            cPayroll.close();
            contentContainer.addView(cardPayroll);

            LinearLayout cardFixedAssets = UiKit.card(this, 
                I18n.tr(this, "دفتر اموال، دارایی‌های ثابت و استهلاک", "Fixed Assets & Depreciation Register", "سجل الأصول الثابتة والإهلاك", "Реестр основных средств и амортизации"),
                activeOrg.name + "  ·  " + currency
            );

            LinearLayout assetsActionRow = new LinearLayout(this);
            assetsActionRow.setOrientation(LinearLayout.HORIZONTAL);

            Button btnAddAsset = UiKit.primaryButton(this, I18n.tr(this, "+ ثبت دارایی ثابت", "+ Add Fixed Asset", "+ أصل ثابت جديد", "+ Новое ОС"), Color.parseColor("#14B8A6"));
            btnAddAsset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppDialogs.showFixedAssetModal(MainActivity.this, dbHelper, MainActivity.this);
                }
            });

            Button btnPostDep = UiKit.outlineButton(this, I18n.tr(this, "ثبت استهلاک ماهانه", "Run Depreciation", "تسجيل الإهلاك", "Начислить амортизацию"), Color.parseColor("#F59E0B"));
            btnPostDep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A positive return value counts as a posted run; zero or less shows the
                    // prompt to register a fixed asset first.
                    long svId = dbHelper.postDepreciationRun();
                    if (svId > 0) {
                        Toast.makeText(MainActivity.this, I18n.tr(MainActivity.this, "سند استهلاک ثبت شد: ", "Depreciation posted: ", "تم تسجيل الإهلاك: ", "Амортизация начислена: ") + maskOrFmt(svId, currency), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, I18n.tr(MainActivity.this, "ابتدا یک دارایی ثابت در دفتر اموال ثبت کنید.", "Register a fixed asset first.", "سجل أصلاً ثابتاً أولاً.", "Сначала добавьте основное средство."), Toast.LENGTH_SHORT).show();
                    }
                    // Re-renders in both cases, so the register below picks up any change to
                    // accumulated depreciation.
                    renderActiveWorkspaceContent();
                }
            });

            // A fresh equal-weight params object for this branch's two buttons, giving the same
            // half-and-half layout as the account buttons on tab 1.
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, -2, 1);
            ap.setMargins(UiKit.dp(this, 3), 0, UiKit.dp(this, 3), UiKit.dp(this, 6));
            assetsActionRow.addView(btnAddAsset, ap);
            assetsActionRow.addView(btnPostDep, ap);
            cardFixedAssets.addView(assetsActionRow);

            // Reuses the readable database opened for the payroll query and filters the assets by
            // the active org id, ordered by code.
            Cursor cAssets = ds.rawQuery("SELECT code, name, cost, salvage, life_months, accumulated_dep FROM fixed_assets WHERE org_id = ? ORDER BY code ASC", new String[]{String.valueOf(activeOrg.id)});
            // Counts the asset rows so that an empty register can show a message instead of a
            // blank card.
            int ctA = 0;
            while (cAssets.moveToNext()) {
                ctA++;
                String as1 = cAssets.getString(0);
                String as2 = cAssets.getString(1);
                long co = cAssets.getLong(2);
                // Column 5 is accumulated_dep. Of the selected columns, only code, name, cost and
                // this one are read here.
                long ds_ = cAssets.getLong(5);
                // Net book value is cost minus accumulated depreciation, floored at zero: cost
                // 1000 with 250 depreciated gives 750, and cost 1000 with 1200 depreciated gives
                // 0, not a negative value.
                long nb = Math.max(0, co - ds_);
                
                LinearLayout rowA = new LinearLayout(this);
                rowA.setOrientation(LinearLayout.VERTICAL);
                rowA.setBackground(UiKit.subtleBoxDrawable(this, 12));
                rowA.setPadding(UiKit.dp(this, 11), UiKit.dp(this, 9), UiKit.dp(this, 11), UiKit.dp(this, 9));
                LinearLayout.LayoutParams rA = new LinearLayout.LayoutParams(-1, -2);
                rA.setMargins(0, UiKit.dp(this, 3), 0, UiKit.dp(this, 3));
                rowA.setLayoutParams(rA);
                
                TextView aTitle = new TextView(this);
                aTitle.setText(as1 + " — " + as2);
                aTitle.setTypeface(UiKit.bold(this));
                aTitle.setTextSize(11.8f);
                aTitle.setTextColor(UiKit.textPrimary(this));
                rowA.addView(aTitle);
                
                TextView aDesc = new TextView(this);
                aDesc.setText(I18n.tr(this, "بهای خرید: ", "Cost: ", "التكلفة: ", "Стоимость: ") + maskOrFmt(co, currency) + 
                              "  ·  " + I18n.tr(this, "ارزش دفتری خالص: ", "Net Book Value: ", "القيمة الدفترية: ", "Остаточная: ") + 
                              maskOrFmt(nb, currency));
                aDesc.setTypeface(UiKit.regular(this));
                aDesc.setTextSize(10.6f);
                aDesc.setTextColor(UiKit.textSecondary(this));
                rowA.addView(aDesc);
                
                cardFixedAssets.addView(rowA);
            }
            cAssets.close();
            
            // Shown only when the cursor returned no rows for this org.
            if (ctA == 0) {
                cardFixedAssets.addView(UiKit.label(this, I18n.tr(this, "هنوز اموالی در این شرکت ثبت نشده است.", "No fixed assets registered yet.", "لا توجد أصول مسجلة بعد.", "Основные средства ещё не добавлены.")));
            }
            contentContainer.addView(cardFixedAssets);
            
            // These two cards are appended only on this last sub-tab, after the fixed asset
            // register, so they always come at the bottom of the page.
            appendAppearanceAndCloudCards();
            appendSecurityAndBackupCard();
        }
    }
}
