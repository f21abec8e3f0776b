/*
 * Lists an organisation's journal entries as clickable cards and shows a first-company onboarding
 * card with buttons to create a company or refresh from the cloud. Both paths read the shared
 * dbHelper, and onboarding appends to the shared contentContainer, so both fields must be set
 * before either method runs. The activity passes itself to the AppDialogs calls as the callback
 * target, so dialogs can call back into it after they change data.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity implements AppDialogs.Refreshable, AppDialogs.ShellRebuilder {
    /**
     * Parent view that receives the onboarding card.
     */
    private LinearLayout contentContainer;
    /**
     * Supplies the active organisation and a readable database, and is also passed to every dialog
     * opened from here.
     */
    private LocalAccountingDb dbHelper;

    /**
     * Every view built in this class uses the activity itself as its Context.
     */
    private Context ctxOrSelf() { return this; }

    /**
     * Adds at most limit cards to parentLayout. For example, with limit 20 and three stored
     * entries, three cards are added, and with none, a single placeholder label is added instead.
     */
    private void appendCorporateJournalRows(LinearLayout parentLayout, int limit) {
        // org.id filters the query, org.baseCurrency feeds the amount badge and org.calendarType
        // formats the date, so an active organisation is required.
        LocalAccountingDb.OrgProfile org = dbHelper.getActiveOrg();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // One row per entry, newest first, with the total of its debit lines
        Cursor c = db.rawQuery("SELECT e.entry_no, e.effective_date, e.posting_kind, e.summary, e.is_reversed, COALESCE(SUM(l.debit),0) FROM journal_entries e LEFT JOIN journal_lines l ON l.org_id = e.org_id AND l.entry_no = e.entry_no WHERE e.org_id = ? GROUP BY e.entry_no ORDER BY e.entry_no DESC LIMIT " + limit, new String[]{String.valueOf(org.id)});
        // Counts the rows read, so an empty result can be detected after the loop.
        int count = 0;
        while (c.moveToNext()) {
            count++;
            // Declared final because the click listener below captures it.
            final long eNo = c.getLong(0);
            String effDate = c.getString(1);
            String pKindRaw = c.getString(2);
            String sum = c.getString(3);
            // Only a stored value of exactly 1 marks the entry as reversed.
            boolean isRev = c.getInt(4) == 1;
            // The sum of the entry's debit lines. For example, lines debiting 500 and 300 give
            // 800.
            long totalVal = c.getLong(5);

            LinearLayout lRow = new LinearLayout(ctxOrSelf());
            lRow.setOrientation(LinearLayout.VERTICAL);
            lRow.setBackground(UiKit.subtleBoxDrawable(ctxOrSelf(), 12));
            lRow.setPadding(UiKit.dp(ctxOrSelf(), 12), UiKit.dp(ctxOrSelf(), 9), UiKit.dp(ctxOrSelf(), 12), UiKit.dp(ctxOrSelf(), 9));
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, UiKit.dp(ctxOrSelf(), 3), 0, UiKit.dp(ctxOrSelf(), 3));
            lRow.setLayoutParams(lp);

            LinearLayout headerRow = new LinearLayout(ctxOrSelf());
            headerRow.setOrientation(LinearLayout.HORIZONTAL);
            headerRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView tv = new TextView(ctxOrSelf());
            tv.setText("#" + PersianUtils.fmt(ctxOrSelf(), eNo) + " · " + PersianUtils.postingKindLocalized(ctxOrSelf(), pKindRaw));
            tv.setTypeface(UiKit.bold(this));
            tv.setTextSize(11.8f);
            tv.setTextColor(UiKit.textPrimary(ctxOrSelf()));
            // Zero width with weight 1 lets the title take all the leftover space, which pushes
            // the badge to the row's end.
            headerRow.addView(tv, new LinearLayout.LayoutParams(0, -2, 1.0f));

            // Reversed entries get a rose badge, and all others get the primary accent colour.
            headerRow.addView(UiKit.badge(ctxOrSelf(), maskOrFmt(totalVal, org.baseCurrency), isRev ? Color.parseColor("#F43F5E") : UiKit.primaryAccent(ctxOrSelf())));

            lRow.addView(headerRow);

            TextView detailText = new TextView(ctxOrSelf());
            // The stored date is rendered in the organisation's calendar, followed by the entry
            // summary.
            detailText.setText(PersianUtils.formatDateForCalendar(ctxOrSelf(), effDate, org.calendarType) + "  —  " + sum);
            detailText.setTypeface(UiKit.regular(this));
            detailText.setTextSize(10.8f);
            detailText.setTextColor(UiKit.textSecondary(ctxOrSelf()));
            detailText.setPadding(0, UiKit.dp(ctxOrSelf(), 3), 0, 0);
            lRow.addView(detailText);

            lRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the voucher for this entry number, with the activity as the object to
                    // refresh.
                    AppDialogs.showJournalVoucherInspector(MainActivity.this, dbHelper, eNo, MainActivity.this);
                }
            });

            parentLayout.addView(lRow);
        }
        // The cursor is closed once all rows are read, before the empty check that follows.
        c.close();
        if (count == 0) {
            parentLayout.addView(UiKit.label(ctxOrSelf(), I18n.t(ctxOrSelf(), "سندی ثبت نشده است.", "No journal entries yet.")));
        }
    }

    /**
     * Builds the card shown when no company exists yet and appends it to contentContainer.
     */
    private void renderEmptyCorporateOnboarding() {
        LinearLayout card = UiKit.card(ctxOrSelf(), I18n.tr(ctxOrSelf(), "ثبت اولین شرکت در حساب کاربری شما", "Register Your First Company", "تسجيل أول شركة في حسابك", "Добавьте первую компанию"), I18n.tr(ctxOrSelf(), "هیچ داده آزمایشی یا ساختگی در حساب آکمه‌آیدی شما قرار داده نشده است. می‌توانید شرکت‌های خود را در کشورهای مختلف (ایران، روسیه، امارات، ترکیه، اروپا و...) با ارز پایه و تقویم مالی مستقل ثبت کنید یا شرکت‌های ثبت‌شده در وب‌سایت را همگام کنید.", "Your Acme ID workspace starts 100% clean with zero fake sample data. Register companies in any country with independent base currency & calendar, or sync from the web.", "مساحة عمل حسابك نظيفة تماماً بدون بيانات تجريبية. سجل شركتك الأولى بأي عملة أو دولة.", "Ваш аккаунт Acme ID полностью чист — без демо-данных. Создайте компанию в нужной стране (Россия, Иран, ОАЭ, Турция, ЕС и др.) с собственной валютой и налоговой ставкой или синхронизируйте с сайтом."));

        Button btnOpenWizard = UiKit.primaryButton(ctxOrSelf(), I18n.tr(ctxOrSelf(), "+ ثبت اولین شرکت جدید (چندکشوری / چندارزی)", "+ Register First Company (Any Country / Currency)", "+ تسجيل شركة جديدة", "+ Создать компанию (выбор страны и валюты)"), UiKit.primaryAccent(ctxOrSelf()));
        btnOpenWizard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDialogs.showCreateCompanyModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        card.addView(btnOpenWizard);

        Button btnSyncWeb = UiKit.outlineButton(ctxOrSelf(), I18n.tr(ctxOrSelf(), "همگام‌سازی شرکت‌های ثبت‌شده در accounting.example", "Sync Companies from accounting.example", "مزامنة الشركات من الموقع", "Синхронизировать компании с accounting.example"), UiKit.secondaryAccent(ctxOrSelf()));
        LinearLayout.LayoutParams syncButtonParams = new LinearLayout.LayoutParams(-1, -2);
        syncButtonParams.setMargins(0, UiKit.dp(ctxOrSelf(), 8), 0, 0);
        btnSyncWeb.setLayoutParams(syncButtonParams);
        btnSyncWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On success the whole shell is rebuilt, which replaces this card. On failure only
                // a short toast appears, and the card stays in place.
                SyveroIdAuthManager.refreshFromCloud(MainActivity.this, dbHelper, new SyveroIdAuthManager.AuthCallback() {
                    @Override
                    public void onAuthSuccess(String message) {
                        buildMainAppShell();
                    }
                    @Override
                    public void onAuthError(String message) {
                        Toast.makeText(MainActivity.this, I18n.tr(ctxOrSelf(), "ارتباط با سرور برقرار نشد.", "Could not reach server.", "تعذر الاتصال بالخادم.", "Не удалось подключиться к серверу."), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        card.addView(btnSyncWeb);

        contentContainer.addView(card);
    }

}
