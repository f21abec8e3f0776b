/*
 * Cards and the multi-line invoice editor added to the personal overview, the company dashboard,
 * the parties and the reports tabs. Every card reads its figures from LocalAccountingDb, honours
 * the privacy mask and is never null.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds report and tool cards for the personal and company screens, each by reading
 * LocalAccountingDb (raw SQL over journal lines, invoices, investments and split bills, or the
 * database's own total methods) and laying the figures out as rows in a UiKit card. Cards that
 * accept input open a themed modal; its save handler validates the fields, writes through a
 * LocalAccountingDb method and passes the dialog and the caller's Refreshable to AppDialogs.done.
 * The multi-line invoice editor keeps a shared list of line rows that addInvoiceLine fills, the
 * remove control empties, recalc totals after each edit, and the save button turns into
 * InvoiceLine objects for postInvoiceLines. The small helpers at the top (amt, signed, text,
 * addRow, addOutlineButton) give every card the same fonts, spacing and alignment.
 */
public final class EnterpriseV7Suite {

    /**
     * Only static builders are offered; no instance is ever made.
     */
    private EnterpriseV7Suite() {}

    /**
     * Status colours shared by all cards: green for a good or positive figure, amber for a warning
     * or open item, red for a loss, debt or shortfall.
     */
    private static final int GREEN = Color.parseColor("#10B981");
    private static final int AMBER = Color.parseColor("#F59E0B");
    private static final int RED = Color.parseColor("#EF4444");

    /** An amount without its unit, or a run of bullets when the privacy mask is on. */
    private static String amt(Context ctx, long value) {
        // Used where a figure appears without a currency, as in the trial balance columns and the
        // per-party aging breakdown; the other rows go through AppDialogs.money instead.
        return UiKit.isPrivacyMasked(ctx) ? "••••••" : PersianUtils.fmt(ctx, value);
    }

    /** A signed amount with its unit: "+" for zero or more, "−" below zero. */
    private static String signed(Context ctx, long value, String currency) {
        // The minus is the typographic sign U+2212, not an ASCII hyphen; for example -1500 becomes
        // "−" followed by the money text of 1500, and 0 becomes "+" followed by the money text of
        // 0.
        return (value >= 0 ? "+" : "−") + AppDialogs.money(ctx, Math.abs(value), currency);
    }

    /**
     * View-start alignment puts the text on the right in right-to-left languages and on the left
     * otherwise, so all four languages read naturally.
     */
    private static TextView text(Context ctx, String s, float size, int color, boolean bold) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setTypeface(bold ? UiKit.semiBold(ctx) : UiKit.regular(ctx));
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return t;
    }

    /** A label on the start side and a value on the end side, in a subtle box. */
    private static LinearLayout addRow(Context ctx, LinearLayout parent, String label, String value, int valueColor) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackground(UiKit.subtleBoxDrawable(ctx, 10));
        row.setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 8), UiKit.dp(ctx, 12), UiKit.dp(ctx, 8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, UiKit.dp(ctx, 3), 0, UiKit.dp(ctx, 3));
        row.setLayoutParams(lp);
        row.addView(text(ctx, label, 11.5f, UiKit.textSecondary(ctx), false), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(text(ctx, value, 11.8f, valueColor, true));
        parent.addView(row);
        return row;
    }

    /**
     * Returns the button so callers can chain setOnClickListener; the full width and top margin
     * match every card's action button.
     */
    private static Button addOutlineButton(Context ctx, LinearLayout parent, String label, int color) {
        Button b = UiKit.outlineButton(ctx, label, color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, UiKit.dp(ctx, 8), 0, 0);
        b.setLayoutParams(lp);
        parent.addView(b);
        return b;
    }

    private static void toast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    // =========================================================================
    // SIX-COLUMN TRIAL BALANCE
    // =========================================================================
    public static LinearLayout buildSixColumnTrialBalanceCard(Activity ctx, LocalAccountingDb db) {
        // The active company supplies the id for the query, the name and base currency for the
        // subtitle, and the calendar type used to show today's date.
        LocalAccountingDb.OrgProfile org = db.getActiveOrg();
        LinearLayout card = UiKit.card(ctx, I18n.tr(ctx, "تراز شش‌ستونی", "Six-Column Trial Balance", "ميزان المراجعة بستة أعمدة", "Шестиколоночная оборотно-сальдовая ведомость"),
            org.name + "  ·  " + org.baseCurrency + "  ·  " + I18n.tr(ctx, "تا تاریخ ", "as of ", "حتى ", "на ") + PersianUtils.formatDateForCalendar(ctx, PersianUtils.todayIso(), org.calendarType));
        // Opening columns sum the lines of OPENING_BALANCE entries, turnover the lines of every
        // other entry. The inner join on journal_lines leaves out accounts with no lines.
        Cursor c = db.getReadableDatabase().rawQuery(
            "SELECT a.code, a.name, " +
            "SUM(CASE WHEN e.posting_kind = 'OPENING_BALANCE' THEN l.debit ELSE 0 END), " +
            "SUM(CASE WHEN e.posting_kind = 'OPENING_BALANCE' THEN l.credit ELSE 0 END), " +
            "SUM(CASE WHEN e.posting_kind = 'OPENING_BALANCE' THEN 0 ELSE l.debit END), " +
            "SUM(CASE WHEN e.posting_kind = 'OPENING_BALANCE' THEN 0 ELSE l.credit END) " +
            "FROM accounts a JOIN journal_lines l ON l.org_id = a.org_id AND l.account_code = a.code " +
            "LEFT JOIN journal_entries e ON e.org_id = l.org_id AND e.entry_no = l.entry_no " +
            "WHERE a.org_id = ? GROUP BY a.code, a.name ORDER BY a.code",
            new String[]{String.valueOf(org.id)});
        // Totals in column order: opening debit, opening credit, turnover debit, turnover credit,
        // closing debit, closing credit; sixColumnLines pairs index 2i with 2i+1.
        long[] tot = new long[6];
        // A line whose entry is missing gets a NULL posting_kind from the left join; the CASE test
        // is then not true, so that line counts as turnover, not opening.
        while (c.moveToNext()) {
            // Per-account sums in the same order as the SELECT: opening debit and credit, then
            // turnover debit and credit.
            long od = c.getLong(2), oc = c.getLong(3), td = c.getLong(4), tc = c.getLong(5);
            // Opening and closing show the net balance on its own side; turnover shows both sums.
            long[] cols = {Math.max(0, od - oc), Math.max(0, oc - od), td, tc,
                Math.max(0, od + td - oc - tc), Math.max(0, oc + tc - od - td)};
            // Worked example: od 500, oc 200, td 300, tc 700 gives opening Dr 300 Cr 0, turnover
            // Dr 300 Cr 700, and closing 500+300-200-700 = -100, shown as Dr 0 Cr 100.
            for (int i = 0; i < 6; i++) tot[i] += cols[i];
            // Each account gets a bold "code — name" heading with its three column lines under it.
            card.addView(text(ctx, c.getString(0) + " — " + c.getString(1), 11.5f, UiKit.textPrimary(ctx), true));
            card.addView(sixColumnLines(ctx, cols));
        }
        c.close();
        card.addView(text(ctx, I18n.tr(ctx, "جمع ستون‌ها", "Column totals", "مجاميع الأعمدة", "Итоги по колонкам"), 12f, UiKit.textPrimary(ctx), true));
        card.addView(sixColumnLines(ctx, tot));
        // Because each account shows only its net on one side, the debit and credit totals of a
        // pair match exactly when the underlying debits and credits of all accounts net to zero
        // for that pair.
        boolean balanced = tot[0] == tot[1] && tot[2] == tot[3] && tot[4] == tot[5];
        card.addView(text(ctx, balanced ? "✓ " + I18n.tr(ctx, "تراز است", "Balanced", "متوازن", "Сбалансировано")
            : "! " + I18n.tr(ctx, "تراز نیست", "Not balanced", "غير متوازن", "Не сбалансировано"), 12f, balanced ? GREEN : RED, true));
        return card;
    }

    /**
     * Turns six numbers into three lines, Opening, Turnover and Closing, each showing the debit
     * value then the credit value through amt, so the privacy mask hides them too.
     */
    private static TextView sixColumnLines(Context ctx, long[] cols) {
        String dr = I18n.tr(ctx, "بد ", "Dr ", "مدين ", "Дт ");
        String cr = I18n.tr(ctx, "بس ", "Cr ", "دائن ", "Кт ");
        String[] names = {I18n.tr(ctx, "افتتاحیه", "Opening", "الافتتاحي", "Начальное"),
            I18n.tr(ctx, "گردش دوره", "Turnover", "حركة الفترة", "Обороты"),
            I18n.tr(ctx, "پایان دوره", "Closing", "الختامي", "Конечное")};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            if (i > 0) sb.append('\n');
            sb.append(names[i]).append(":  ").append(dr).append(amt(ctx, cols[2 * i])).append("  ·  ").append(cr).append(amt(ctx, cols[2 * i + 1]));
        }
        TextView t = text(ctx, sb.toString(), 10.8f, UiKit.textSecondary(ctx), false);
        // The start padding indents the figures under the account heading, and the bottom padding
        // separates one account from the next.
        t.setPadding(UiKit.dp(ctx, 8), 0, 0, UiKit.dp(ctx, 6));
        return t;
    }

    // =========================================================================
    // GOLD & FX INVESTMENT PORTFOLIO
    // =========================================================================
    private static final String[] INVESTMENT_ASSETS = {"GOLD18", "EMAMI_COIN", "USD", "USDT", "EUR", "BTC", "ETH", "TRX", "TON"};

    /**
     * Each holding row is valued at the current rate and compared with its average buy price; all
     * amounts are shown in the personal base currency.
     */
    public static LinearLayout buildInvestmentPortfolioCard(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
        String base = I18n.getPersonalBaseCurrency(ctx);
        LinearLayout card = UiKit.card(ctx, I18n.tr(ctx, "پورتفوی سرمایه‌گذاری طلا و ارز", "Gold & FX Investment Portfolio", "محفظة الذهب والعملات", "Портфель золота и валют"),
            I18n.tr(ctx, "ارزش روز به نرخ‌های جاری", "Valued at today's rates", "القيمة بأسعار اليوم", "Оценка по текущим курсам") + "  ·  " + base);
        // The headline value comes from the database's own total, while the gain or loss total
        // below is summed row by row in this method.
        addRow(ctx, card, I18n.tr(ctx, "ارزش روز کل", "Total market value", "القيمة السوقية", "Рыночная стоимость"),
            AppDialogs.money(ctx, db.getPersonalTotalInvestmentsInBase(ctx), base), UiKit.textPrimary(ctx));
        // Running sum of each row's gain or loss, already converted to the base currency.
        long totalPl = 0;
        Cursor c = db.getReadableDatabase().rawQuery("SELECT asset, qty, avg_buy_toman, note FROM personal_investments ORDER BY id", null);
        while (c.moveToNext()) {
            String asset = c.getString(0);
            double qty = c.getDouble(1);
            // Market and cost are both worked out in Toman first, quantity times the current rate
            // and quantity times the average buy price, then converted. Example: qty 2, rate 100,
            // average 80 gives market 200 and cost 160 Toman.
            long marketToman = Math.round(qty * I18n.getRateToToman(ctx, asset));
            long costToman = Math.round(qty * c.getLong(2));
            long market = I18n.convertCurrency(ctx, marketToman, "TOMAN", base);
            // The cost is converted separately before subtracting, so the gain is a base-currency
            // amount; with the figures above it is the converted value of 40 Toman.
            long pl = market - I18n.convertCurrency(ctx, costToman, "TOMAN", base);
            totalPl += pl;
            // The percentage is taken on the Toman figures, so conversion rounding does not affect
            // it; 200 against 160 prints "(+25.0%)". A zero cost leaves the percentage out and
            // avoids dividing by zero.
            String pct = costToman > 0 ? String.format(java.util.Locale.US, "  (%+.1f%%)", (marketToman - costToman) * 100.0 / costToman) : "";
            String note = c.getString(3);
            // The quantity prints without trailing zeros, so 2.0 shows as "2"; the note is
            // appended only when present.
            card.addView(text(ctx, new java.math.BigDecimal(qty).stripTrailingZeros().toPlainString() + " × " + I18n.currencyUnit(ctx, asset)
                + (note == null || note.isEmpty() ? "" : "  ·  " + note), 11.8f, UiKit.textPrimary(ctx), true));
            card.addView(text(ctx, I18n.tr(ctx, "ارزش روز: ", "Market value: ", "القيمة: ", "Стоимость: ") + AppDialogs.money(ctx, market, base)
                + "\n" + I18n.tr(ctx, "سود / زیان: ", "Gain / loss: ", "الربح / الخسارة: ", "Прибыль / убыток: ") + signed(ctx, pl, base) + pct,
                11f, pl >= 0 ? GREEN : RED, false));
        }
        c.close();
        addRow(ctx, card, I18n.tr(ctx, "سود / زیان کل", "Total gain / loss", "إجمالي الربح / الخسارة", "Итого прибыль / убыток"),
            signed(ctx, totalPl, base), totalPl >= 0 ? GREEN : RED);
        addOutlineButton(ctx, card, I18n.tr(ctx, "+ ثبت دارایی جدید", "+ Add holding", "+ إضافة أصل", "+ Добавить актив"), UiKit.primaryAccent(ctx))
            .setOnClickListener(v -> showAddInvestmentModal(ctx, db, ref));
        return card;
    }

    private static void showAddInvestmentModal(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
        LinearLayout body = new LinearLayout(ctx); body.setOrientation(LinearLayout.VERTICAL);
        Dialog dlg = AppDialogs.createThemedModal(ctx, I18n.tr(ctx, "ثبت دارایی سرمایه‌گذاری", "Add Investment Holding", "إضافة أصل استثماري", "Новый актив"),
            I18n.tr(ctx, "میانگین قیمت خرید به تومان", "Average buy price in Toman", "متوسط سعر الشراء بالتومان", "Средняя цена покупки в томанах"), body);
        // Labels are built in the same order as INVESTMENT_ASSETS, so a spinner position indexes
        // that array directly when saving and when prefilling.
        String[] labels = new String[INVESTMENT_ASSETS.length];
        for (int i = 0; i < labels.length; i++) labels[i] = I18n.currencyPickerLabel(ctx, INVESTMENT_ASSETS[i]);
        body.addView(UiKit.label(ctx, I18n.tr(ctx, "دارایی:", "Asset:", "الأصل:", "Актив:")));
        Spinner spAsset = UiKit.spinner(ctx, labels);
        body.addView(spAsset);
        body.addView(UiKit.label(ctx, I18n.tr(ctx, "مقدار:", "Quantity:", "الكمية:", "Количество:")));
        EditText etQty = UiKit.input(ctx, "1.5", false);
        etQty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        body.addView(etQty);
        // The spinner starts at position 0, so the price field is prefilled with the current Toman
        // rate of the first asset.
        EditText etAvg = UiKit.moneyInputWithCurrency(ctx, body, I18n.tr(ctx, "میانگین قیمت خرید هر واحد (تومان):", "Average buy price per unit (Toman):", "متوسط سعر الشراء (تومان):", "Средняя цена за единицу (томан):"),
            "0", "TOMAN", Math.round(I18n.getRateToToman(ctx, INVESTMENT_ASSETS[0])));
        // The price is prefilled with the current rate whenever another asset is picked.
        final int[] shown = {0};
        // shown holds the position whose rate is in the field; it starts at 0, so the spinner's
        // first selection callback at position 0 returns early and does not overwrite anything
        // typed.
        spAsset.setOnItemSelectedListener(AppDialogs.onSelected(() -> {
            int pos = spAsset.getSelectedItemPosition();
            if (pos == shown[0]) return;
            shown[0] = pos;
            etAvg.setText(String.valueOf(Math.round(I18n.getRateToToman(ctx, INVESTMENT_ASSETS[pos]))));
        }));
        body.addView(UiKit.label(ctx, I18n.tr(ctx, "یادداشت (اختیاری):", "Note (optional):", "ملاحظة:", "Заметка:")));
        EditText etNote = UiKit.input(ctx, "", false);
        body.addView(etNote);
        Button btn = UiKit.primaryButton(ctx, I18n.tr(ctx, "ذخیره دارایی", "Save Holding", "حفظ الأصل", "Сохранить актив"), GREEN);
        btn.setOnClickListener(v -> {
            // Both quantity and price must be positive; the modal stays open after the toast so
            // the user can correct the values.
            double qty = PersianUtils.parseDecimal(etQty.getText().toString());
            long avg = PersianUtils.parseAmount(etAvg.getText().toString());
            if (qty <= 0 || avg <= 0) {
                toast(ctx, I18n.t(ctx, "مقدار یا قیمت معتبر نیست.", "Invalid quantity or price."));
                return;
            }
            // The asset code is taken by spinner position, and the note is trimmed before saving,
            // so a note of spaces is stored empty.
            db.addPersonalInvestment(INVESTMENT_ASSETS[spAsset.getSelectedItemPosition()], qty, avg, etNote.getText().toString().trim());
            AppDialogs.done(dlg, ref);
        });
        body.addView(btn);
        dlg.show();
    }

    // =========================================================================
    // SPLIT BILLS
    // =========================================================================
    public static LinearLayout buildSplitExpensesCard(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
        String base = I18n.getPersonalBaseCurrency(ctx);
        LinearLayout card = UiKit.card(ctx, I18n.tr(ctx, "دنگ و هزینه‌های گروهی", "Split Bills", "تقسيم الفواتير", "Разделённые счета"),
            I18n.tr(ctx, "سهم هر نفر از صورت‌حساب‌های مشترک", "Each member's share of shared bills", "حصة كل عضو", "Доля каждого участника"));
        // The open total is added above the bill rows but only filled after the loop, since it is
        // summed from those rows.
        TextView tvOpen = text(ctx, "", 12f, UiKit.textPrimary(ctx), true);
        card.addView(tvOpen);
        // Sum of unsettled bills, each converted from its own currency to the base currency before
        // adding.
        long openTotal = 0;
        // Newest bills first, since a higher id is a later insert.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT id, title, total_amount, currency, members_csv, settled FROM personal_split_expenses ORDER BY id DESC", null);
        while (c.moveToNext()) {
            int id = c.getInt(0);
            String title = c.getString(1);
            long total = c.getLong(2);
            String cur = c.getString(3);
            List<String> members = splitMembers(c.getString(4));
            boolean settled = c.getInt(5) != 0;
            if (!settled) openTotal += I18n.convertCurrency(ctx, total, cur, base);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(UiKit.subtleBoxDrawable(ctx, 12));
            row.setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 9), UiKit.dp(ctx, 12), UiKit.dp(ctx, 9));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, UiKit.dp(ctx, 4), 0, UiKit.dp(ctx, 4));
            row.setLayoutParams(lp);
            LinearLayout head = new LinearLayout(ctx);
            head.addView(text(ctx, title + "  ·  " + AppDialogs.money(ctx, total, cur), 12f, UiKit.textPrimary(ctx), true), new LinearLayout.LayoutParams(0, -2, 1));
            head.addView(UiKit.badge(ctx, settled ? I18n.tr(ctx, "تسویه‌شده ✓", "Settled ✓", "مسدد ✓", "Погашено ✓") : I18n.tr(ctx, "باز", "Open", "مفتوح", "Открыт"), settled ? GREEN : AMBER));
            row.addView(head);
            // Integer division: a total of 100 between 3 members shows a share of 33 each and the
            // remainder of 1 is not shown; with no members the whole total is one share.
            long share = members.isEmpty() ? total : total / members.size();
            row.addView(text(ctx, TextUtils.join("، ", members) + "\n" + I18n.tr(ctx, "سهم هر نفر: ", "Share each: ", "حصة كل فرد: ", "Доля каждого: ") + AppDialogs.money(ctx, share, cur),
                11f, UiKit.textSecondary(ctx), false));
            // Only open bills react to a tap; a settled bill has no listener, so it cannot be
            // settled twice.
            if (!settled) row.setOnClickListener(v -> showSettleSplitModal(ctx, db, id, title, ref));
            card.addView(row);
        }
        c.close();
        // Set after the loop so the header reflects every open bill read above.
        tvOpen.setText(I18n.tr(ctx, "جمع صورت‌حساب‌های باز: ", "Open bills: ", "الفواتير المفتوحة: ", "Открытые счета: ") + AppDialogs.money(ctx, openTotal, base));
        addOutlineButton(ctx, card, I18n.tr(ctx, "+ صورت‌حساب مشترک جدید", "+ New shared bill", "+ فاتورة مشتركة جديدة", "+ Новый общий счёт"), UiKit.primaryAccent(ctx))
            .setOnClickListener(v -> showNewSplitModal(ctx, db, ref));
        return card;
    }

    /** Members are stored joined with "، "; commas of either script separate them, blanks are dropped. */
    private static List<String> splitMembers(String csv) {
        // Example: "Ali, Sara،  ,Me" gives [Ali, Sara, Me]; a null value yields an empty list, so
        // callers never have to check for null.
        List<String> out = new ArrayList<>();
        // The pattern splits on the ASCII comma or the Arabic comma U+060C, so members typed in
        // either script are separated.
        for (String m : (csv == null ? "" : csv).split("[,\u060c]")) {
            if (!m.trim().isEmpty()) out.add(m.trim());
        }
        return out;
    }

    private static void showNewSplitModal(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
        LinearLayout body = new LinearLayout(ctx); body.setOrientation(LinearLayout.VERTICAL);
        Dialog dlg = AppDialogs.createThemedModal(ctx, I18n.tr(ctx, "صورت‌حساب مشترک جدید", "New Shared Bill", "فاتورة مشتركة جديدة", "Новый общий счёт"),
            I18n.tr(ctx, "مبلغ به‌طور مساوی میان اعضا تقسیم می‌شود", "The total is split equally between the members", "يقسم المبلغ بالتساوي", "Сумма делится поровну"), body);
        body.addView(UiKit.label(ctx, I18n.tr(ctx, "عنوان:", "Title:", "العنوان:", "Название:")));
        EditText etTitle = UiKit.input(ctx, I18n.t(ctx, "مثلاً شام سفر", "e.g. Trip dinner"), false);
        body.addView(etTitle);
        // The selected position is later read as an index into I18n.SUPPORTED_CURRENCIES, so this
        // spinner must list currencies in that same order.
        Spinner spCur = AppDialogs.currencySpinner(ctx, body);
        String base = I18n.getPersonalBaseCurrency(ctx);
        EditText etTotal = UiKit.moneyInputWithCurrency(ctx, body, I18n.tr(ctx, "مبلغ کل:", "Total amount:", "المبلغ الإجمالي:", "Общая сумма:"), "0", base, 0);
        body.addView(UiKit.label(ctx, I18n.tr(ctx, "اعضا (با کاما جدا کنید):", "Members (comma separated):", "الأعضاء (مفصولة بفواصل):", "Участники (через запятую):")));
        EditText etMembers = UiKit.input(ctx, I18n.t(ctx, "علی، سارا، من", "Ali, Sara, Me"), false);
        body.addView(etMembers);
        Button btn = UiKit.primaryButton(ctx, I18n.tr(ctx, "ذخیره صورت‌حساب", "Save Bill", "حفظ الفاتورة", "Сохранить счёт"), GREEN);
        btn.setOnClickListener(v -> {
            String title = etTitle.getText().toString().trim();
            long total = PersianUtils.parseAmount(etTotal.getText().toString());
            List<String> members = splitMembers(etMembers.getText().toString());
            // A bill needs a title, a positive total and at least one non-blank member; otherwise
            // the modal stays open with a toast.
            if (title.isEmpty() || total <= 0 || members.isEmpty()) {
                toast(ctx, I18n.t(ctx, "عنوان، مبلغ و اعضا را وارد کنید.", "Enter a title, an amount and the members."));
                return;
            }
            // Members are stored re-joined with the Arabic comma and a space after trimming, so
            // "Ali ,Sara" is saved as "Ali، Sara" and splitMembers reads it back the same way.
            db.addSplitExpense(title, total, I18n.SUPPORTED_CURRENCIES[spCur.getSelectedItemPosition()], TextUtils.join("، ", members));
            AppDialogs.done(dlg, ref);
        });
        body.addView(btn);
        dlg.show();
    }

    /**
     * A confirmation only: the single button marks the bill settled by id and refreshes, and
     * closing the dialog leaves the bill open.
     */
    private static void showSettleSplitModal(Activity ctx, LocalAccountingDb db, int id, String title, AppDialogs.Refreshable ref) {
        LinearLayout body = new LinearLayout(ctx); body.setOrientation(LinearLayout.VERTICAL);
        Dialog dlg = AppDialogs.createThemedModal(ctx, title, I18n.tr(ctx, "همه سهم‌ها پرداخت شده است؟", "Have all shares been paid?", "هل دفعت كل الحصص؟", "Все доли оплачены?"), body);
        Button btn = UiKit.primaryButton(ctx, I18n.tr(ctx, "علامت‌گذاری به‌عنوان تسویه‌شده", "Mark as settled", "تحديد كمسدد", "Отметить как погашенный"), GREEN);
        btn.setOnClickListener(v -> {
            db.setSplitExpenseSettled(id);
            AppDialogs.done(dlg, ref);
        });
        body.addView(btn);
        dlg.show();
    }

    // =========================================================================
    // PERSONAL FINANCIAL HEALTH
    // =========================================================================
    public static LinearLayout buildFinancialHealthCard(Activity ctx, LocalAccountingDb db) {
        String base = I18n.getPersonalBaseCurrency(ctx);
        // Every figure below is read already converted to the personal base currency, so they can
        // be added and compared directly.
        long liquid = db.getPersonalTotalNetWorthInBase(ctx);
        long invest = db.getPersonalTotalInvestmentsInBase(ctx);
        long boxes = db.getPersonalTotalSavingsBoxesInBase(ctx);
        long receivable = db.getPersonalOpenObligationTotalInBase(ctx, "RECEIVABLE");
        // Debt counts remaining loans plus open payables and open subscriptions.
        long debt = db.getPersonalRemainingLoansInBase(ctx) + db.getPersonalOpenObligationTotalInBase(ctx, "PAYABLE")
            + db.getPersonalOpenObligationTotalInBase(ctx, "SUBSCRIPTION");
        long income = db.getPersonalTotalByKindInBase(ctx, "INCOME");
        long spending = db.getPersonalTotalByKindInBase(ctx, "EXPENSE");
        long spent30 = db.getCategorySpentRecent30Days(ctx, "", base);
        long budget = UiKit.getMonthlyBudgetInBase(ctx);
        // Assets include money owed to the user, so net worth below is assets minus debt.
        long assets = liquid + invest + boxes + receivable;

        // Savings rate is the share of income not spent; debt is set against assets; the 30-day
        // spending against the monthly budget.
        long savingsRate = income > 0 ? Math.round((income - spending) * 100.0 / income) : 0;
        // Example: debt 50 against assets 200 gives 25%. With no assets, any debt shows as 100%
        // and no debt as 0%.
        long debtRatio = assets > 0 ? Math.round(debt * 100.0 / assets) : (debt > 0 ? 100 : 0);
        // Example: 30-day spending 1200 against a budget of 1000 gives 120%, shown red; with no
        // budget set the ratio is 0.
        long budgetUse = budget > 0 ? Math.round(spent30 * 100.0 / budget) : 0;

        LinearLayout card = UiKit.card(ctx, I18n.tr(ctx, "شاخص سلامت مالی", "Financial Health Index", "مؤشر الصحة المالية", "Индекс финансового здоровья"),
            I18n.tr(ctx, "بر پایه دارایی، بدهی، درآمد و هزینه‌ها", "From assets, debts, income and spending", "من الأصول والديون والدخل والإنفاق", "По активам, долгам, доходам и расходам") + "  ·  " + base);
        // Net worth is derived here as assets minus debt rather than read from the database.
        addRow(ctx, card, I18n.tr(ctx, "ارزش خالص", "Net worth", "صافي الثروة", "Чистый капитал"), AppDialogs.money(ctx, assets - debt, base), UiKit.textPrimary(ctx));
        addRow(ctx, card, I18n.tr(ctx, "درآمد کل", "Total income", "إجمالي الدخل", "Доходы"), AppDialogs.money(ctx, income, base), GREEN);
        addRow(ctx, card, I18n.tr(ctx, "هزینه کل", "Total spending", "إجمالي الإنفاق", "Расходы"), AppDialogs.money(ctx, spending, base), AMBER);
        addRow(ctx, card, I18n.tr(ctx, "باکس‌های پس‌انداز", "Savings boxes", "صناديق الادخار", "Копилки"), AppDialogs.money(ctx, boxes, base), UiKit.textPrimary(ctx));
        addRow(ctx, card, I18n.tr(ctx, "وام‌ها و تعهدات باز", "Loans and open obligations", "القروض والالتزامات", "Кредиты и обязательства"), AppDialogs.money(ctx, debt, base), RED);
        // A savings rate of 20% or more shows green; example income 1000 and spending 750 give
        // 25%, and spending above income gives a negative rate in amber.
        addRow(ctx, card, I18n.tr(ctx, "نرخ پس‌انداز", "Savings rate", "معدل الادخار", "Норма сбережений"), savingsRate + "%", savingsRate >= 20 ? GREEN : AMBER);
        // A ratio of 40% or less is green, anything higher red; the budget row is green up to
        // 100%.
        addRow(ctx, card, I18n.tr(ctx, "نسبت بدهی به دارایی", "Debt to assets", "الدين إلى الأصول", "Долг к активам"), debtRatio + "%", debtRatio <= 40 ? GREEN : RED);
        addRow(ctx, card, I18n.tr(ctx, "هزینه ۳۰ روز از بودجه", "30-day spending of budget", "إنفاق ٣٠ يوما من الميزانية", "Расходы за 30 дней от бюджета"),
            budgetUse + "%  ·  " + AppDialogs.money(ctx, spent30, base) + " / " + AppDialogs.money(ctx, budget, base), budgetUse <= 100 ? GREEN : RED);
        return card;
    }

    // =========================================================================
    // TREASURY LIQUIDITY FORECAST
    // =========================================================================
    public static LinearLayout buildTreasuryForecastCard(Activity ctx, LocalAccountingDb db) {
        LocalAccountingDb.OrgProfile org = db.getActiveOrg();
        String cur = org.baseCurrency;
        // Cash now, plus the open received and issued cheques with their count and amount-weighted
        // maturity, form the base of the projection.
        long cash = db.getLiquidCashBalance();
        LocalAccountingDb.ChequeRasStats rec = db.computeChequeRasGiri("RECEIVED");
        LocalAccountingDb.ChequeRasStats iss = db.computeChequeRasGiri("ISSUED");
        // Unpaid sales are still to come in; unpaid purchases and sales returns are still to go out.
        long unpaidIn = 0, unpaidOut = 0;
        // Proformas and fully paid invoices are left out; each remaining row gives the still-open
        // amount, total minus paid.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT kind, total_amount - paid_amount FROM invoices WHERE org_id = ? AND kind != 'PROFORMA' AND paid_amount < total_amount",
            new String[]{String.valueOf(org.id)});
        while (c.moveToNext()) {
            // Any kind other than SALES counts as outgoing.
            if ("SALES".equals(c.getString(0))) unpaidIn += c.getLong(1); else unpaidOut += c.getLong(1);
        }
        c.close();
        // Example: cash 1000 + cheques in 300 + unpaid sales 200 − cheques out 900 − unpaid
        // purchases 700 = −100, which turns the row red and adds the shortfall warning.
        long projected = cash + rec.totalAmount + unpaidIn - iss.totalAmount - unpaidOut;

        LinearLayout card = UiKit.card(ctx, I18n.tr(ctx, "پیش‌بینی نقدینگی خزانه", "Treasury Liquidity Forecast", "توقعات السيولة", "Прогноз ликвидности"),
            org.name + "  ·  " + cur);
        addRow(ctx, card, I18n.tr(ctx, "نقد و بانک امروز", "Liquid cash now", "النقد الآن", "Денежные средства сейчас"), AppDialogs.money(ctx, cash, cur), UiKit.textPrimary(ctx));
        addRow(ctx, card, I18n.tr(ctx, "چک‌های دریافتنی", "Cheques to receive", "شيكات القبض", "Чеки к получению") + chequeNote(ctx, rec, org), "+" + AppDialogs.money(ctx, rec.totalAmount, cur), GREEN);
        addRow(ctx, card, I18n.tr(ctx, "چک‌های پرداختنی", "Cheques to pay", "شيكات الدفع", "Чеки к оплате") + chequeNote(ctx, iss, org), "−" + AppDialogs.money(ctx, iss.totalAmount, cur), RED);
        addRow(ctx, card, I18n.tr(ctx, "فاکتورهای فروش پرداخت‌نشده", "Unpaid sales invoices", "فواتير مبيعات غير مدفوعة", "Неоплаченные продажи"), "+" + AppDialogs.money(ctx, unpaidIn, cur), GREEN);
        addRow(ctx, card, I18n.tr(ctx, "فاکتورهای خرید و برگشتی پرداخت‌نشده", "Unpaid purchases and returns", "مشتريات ومرتجعات غير مدفوعة", "Неоплаченные закупки и возвраты"), "−" + AppDialogs.money(ctx, unpaidOut, cur), RED);
        addRow(ctx, card, I18n.tr(ctx, "مانده پیش‌بینی‌شده", "Projected balance", "الرصيد المتوقع", "Прогнозный остаток"), AppDialogs.money(ctx, projected, cur), projected >= 0 ? GREEN : RED);
        if (projected < 0) {
            card.addView(text(ctx, "⚠ " + I18n.tr(ctx, "کسری نقدینگی پیش‌بینی می‌شود.", "A cash shortfall is projected.", "يتوقع عجز في السيولة.", "Ожидается дефицит денежных средств."), 11.5f, RED, true));
        }
        return card;
    }

    /** Count and amount-weighted maturity date of open cheques, or nothing when there are none. */
    private static String chequeNote(Context ctx, LocalAccountingDb.ChequeRasStats st, LocalAccountingDb.OrgProfile org) {
        // No open cheques leaves the label on a single line.
        if (st.count == 0) return "";
        // The leading newline puts the count and maturity date under the row's label, shown in the
        // company's calendar.
        return "\n" + PersianUtils.fmt(ctx, st.count) + I18n.tr(ctx, " فقره · سررسید راس ", " · maturity ", " · الاستحقاق ", " шт. · срок ")
            + PersianUtils.formatDateForCalendar(ctx, st.rasDateIso, org.calendarType);
    }

    // =========================================================================
    // RECEIVABLES AGING
    // =========================================================================
    public static LinearLayout buildAgingReceivablesCard(Activity ctx, LocalAccountingDb db) {
        LocalAccountingDb.OrgProfile org = db.getActiveOrg();
        String cur = org.baseCurrency;
        // Four age buckets: up to 30, 31 to 60, 61 to 90, and over 90 days, each with an amount
        // sum and an invoice count.
        long[] sums = new long[4];
        int[] counts = new int[4];
        // Each party's open amount per bucket, with its total in the fifth slot.
        Map<String, long[]> byParty = new LinkedHashMap<>();
        // Dates become epoch days so a plain subtraction gives the age in days.
        long today = LocalAccountingDb.isoToEpochDay(PersianUtils.todayIso());
        Cursor c = db.getReadableDatabase().rawQuery("SELECT party_name, date, total_amount - paid_amount FROM invoices WHERE org_id = ? AND kind = 'SALES' AND paid_amount < total_amount",
            new String[]{String.valueOf(org.id)});
        while (c.moveToNext()) {
            // The age runs from the invoice date.
            long age = today - LocalAccountingDb.isoToEpochDay(c.getString(1));
            // Example: age 30 falls in bucket 0, 31 in bucket 1, 61 in bucket 2 and 91 in bucket
            // 3; an invoice dated in the future has a negative age and lands in bucket 0.
            int b = age <= 30 ? 0 : (age <= 60 ? 1 : (age <= 90 ? 2 : 3));
            long open = c.getLong(2);
            sums[b] += open;
            counts[b]++;
            long[] p = byParty.get(c.getString(0));
            // The first invoice of a party creates its five-slot array; later ones add to it.
            if (p == null) byParty.put(c.getString(0), p = new long[5]);
            p[b] += open;
            p[4] += open;
        }
        c.close();

        LinearLayout card = UiKit.card(ctx, I18n.tr(ctx, "سنی مطالبات مشتریان", "Receivables Aging", "أعمار الذمم المدينة", "Старение дебиторской задолженности"),
            org.name + "  ·  " + cur + "  ·  " + I18n.tr(ctx, "فاکتورهای فروش پرداخت‌نشده", "Unpaid sales invoices", "فواتير مبيعات غير مدفوعة", "Неоплаченные счета продаж"));
        String[] names = {I18n.tr(ctx, "۰ تا ۳۰ روز", "0–30 days", "٠–٣٠ يوما", "0–30 дн."), I18n.tr(ctx, "۳۱ تا ۶۰ روز", "31–60 days", "٣١–٦٠ يوما", "31–60 дн."),
            I18n.tr(ctx, "۶۱ تا ۹۰ روز", "61–90 days", "٦١–٩٠ يوما", "61–90 дн."), I18n.tr(ctx, "بیش از ۹۰ روز", "Over 90 days", "أكثر من ٩٠ يوما", "Более 90 дн.")};
        // One colour per bucket, in the same order as the names, rising from green to red with
        // age.
        int[] colors = {GREEN, AMBER, Color.parseColor("#F97316"), RED};
        String inv = I18n.tr(ctx, " فاکتور", " inv.", " فاتورة", " сч.");
        for (int i = 0; i < 4; i++) {
            addRow(ctx, card, names[i], AppDialogs.money(ctx, sums[i], cur) + "  ·  " + PersianUtils.fmt(ctx, counts[i]) + inv, colors[i]);
        }
        addRow(ctx, card, I18n.tr(ctx, "جمع مطالبات", "Total receivable", "إجمالي الذمم", "Итого дебиторка"),
            AppDialogs.money(ctx, sums[0] + sums[1] + sums[2] + sums[3], cur) + "  ·  " + PersianUtils.fmt(ctx, counts[0] + counts[1] + counts[2] + counts[3]) + inv, UiKit.textPrimary(ctx));
        if (!byParty.isEmpty()) {
            card.addView(UiKit.label(ctx, I18n.tr(ctx, "به تفکیک طرف حساب:", "By party:", "حسب الطرف:", "По контрагентам:")));
            List<Map.Entry<String, long[]>> parties = new ArrayList<>(byParty.entrySet());
            // Largest total receivable first; the list sort is stable, so parties with equal
            // totals keep the order they were first met in.
            parties.sort((a, b) -> Long.compare(b.getValue()[4], a.getValue()[4]));
            for (Map.Entry<String, long[]> e : parties) {
                StringBuilder sb = new StringBuilder(e.getKey());
                // The per-bucket breakdown goes through amt and so respects the privacy mask,
                // while the party total on the right is shown with its unit.
                for (int i = 0; i < 4; i++) sb.append(i == 0 ? "\n" : "  ·  ").append(names[i]).append(": ").append(amt(ctx, e.getValue()[i]));
                addRow(ctx, card, sb.toString(), AppDialogs.money(ctx, e.getValue()[4], cur), UiKit.textPrimary(ctx));
            }
        }
        return card;
    }

    // =========================================================================
    // MULTI-LINE INVOICE EDITOR
    // =========================================================================
    private static final String[] INVOICE_KINDS = {"SALES", "PURCHASE", "PROFORMA", "SALES_RETURN"};

    /** The views of one item line in the editor. */
    private static final class LineRow {
        /**
         * The row's container, removed from the lines box when the line is deleted.
         */
        LinearLayout view;
        Spinner item;
        EditText qty, price, discount;
    }

    public static void showMultiLineInvoiceModal(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
        LocalAccountingDb.OrgProfile org = db.getActiveOrg();
        LinearLayout body = new LinearLayout(ctx); body.setOrientation(LinearLayout.VERTICAL);
        Dialog dlg = AppDialogs.createThemedModal(ctx, I18n.tr(ctx, "صدور فاکتور چندردیفه", "Multi-Line Invoice", "فاتورة متعددة البنود", "Многострочный счёт"),
            org.name + "  ·  " + org.baseCurrency + "  ·  VAT " + org.defaultVatRate + "%", body);

        body.addView(UiKit.label(ctx, I18n.tr(ctx, "نوع فاکتور:", "Invoice kind:", "نوع الفاتورة:", "Тип счёта:")));
        // The labels follow INVOICE_KINDS by position; position 1 is PURCHASE, which
        // addInvoiceLine tests to choose the cost price.
        Spinner spKind = UiKit.spinner(ctx, new String[]{
            I18n.tr(ctx, "فروش", "Sales", "مبيعات", "Продажа"), I18n.tr(ctx, "خرید", "Purchase", "شراء", "Закупка"),
            I18n.tr(ctx, "پیش‌فاکتور", "Proforma", "فاتورة مبدئية", "Проформа"), I18n.tr(ctx, "برگشت از فروش", "Sales return", "مرتجع مبيعات", "Возврат продажи")});
        body.addView(spKind);
        body.addView(UiKit.label(ctx, I18n.tr(ctx, "طرف حساب:", "Party:", "الطرف:", "Контрагент:")));
        // An empty party list gives a spinner with no selection, which the save handler turns into
        // an empty party name.
        Spinner spParty = UiKit.spinner(ctx, db.getPartyNames().toArray(new String[0]));
        body.addView(spParty);

        // dates[0] is the invoice date and dates[1] the due date, both ISO; each button opens the
        // date picker in the company's calendar.
        final String[] dates = {PersianUtils.todayIso(), PersianUtils.todayIso()};
        body.addView(UiKit.label(ctx, I18n.tr(ctx, "تاریخ فاکتور / تاریخ سررسید:", "Invoice date / due date:", "التاريخ / الاستحقاق:", "Дата / срок оплаты:")));
        LinearLayout dateRow = new LinearLayout(ctx);
        for (int i = 0; i < 2; i++) {
            // A final copy of the loop index for the lambdas; the picker callback stores the ISO
            // date and shows the formatted text on the same button.
            final int k = i;
            Button b = UiKit.outlineButton(ctx, PersianUtils.formatDateForCalendar(ctx, dates[k], org.calendarType), UiKit.primaryAccent(ctx));
            b.setOnClickListener(v -> PersianUtils.showSmartDatePicker(ctx, dates[k], org.calendarType, (iso, display) -> {
                dates[k] = iso;
                b.setText(display);
            }));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            // Only the second button gets a start margin, leaving a gap between the two
            // equal-width buttons.
            lp.setMargins(i == 0 ? 0 : UiKit.dp(ctx, 6), 0, 0, 0);
            dateRow.addView(b, lp);
        }
        body.addView(dateRow);

        body.addView(UiKit.label(ctx, I18n.tr(ctx, "ردیف‌های کالا / خدمت:", "Item lines:", "بنود الفاتورة:", "Строки счёта:")));
        LinearLayout linesBox = new LinearLayout(ctx); linesBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(linesBox);
        // Shared by recalc, addInvoiceLine, each line's remove control and the save handler; its
        // order matches the views in linesBox.
        List<LineRow> rows = new ArrayList<>();
        String[] items = db.getItemNames().toArray(new String[0]);

        CheckBox cbVat = new CheckBox(ctx);
        cbVat.setText(I18n.tr(ctx, "اعمال مالیات بر ارزش افزوده ", "Apply VAT ", "تطبيق الضريبة ", "Начислить НДС ") + org.defaultVatRate + "%");
        cbVat.setTextColor(UiKit.textPrimary(ctx));
        cbVat.setTypeface(UiKit.medium(ctx));
        // VAT starts checked only when the company has a positive default rate.
        cbVat.setChecked(org.defaultVatRate > 0);
        TextView tvTotals = text(ctx, "", 11.5f, UiKit.textPrimary(ctx), true);
        tvTotals.setBackground(UiKit.subtleBoxDrawable(ctx, 12));
        tvTotals.setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 9), UiKit.dp(ctx, 12), UiKit.dp(ctx, 9));

        // Live totals by postProInvoice's rules: line net = max(0, qty × price − discount), VAT on
        // the sum of the nets.
        Runnable recalc = () -> {
            // Example: qty 3, price 1000, discount 500 gives gross 3000 and net 2500; a discount
            // above the line gross clips that line's net to 0.
            long gross = 0, net = 0;
            for (LineRow r : rows) {
                long g = PersianUtils.parseAmount(r.qty.getText().toString()) * PersianUtils.parseAmount(r.price.getText().toString());
                gross += g;
                net += Math.max(0, g - PersianUtils.parseAmount(r.discount.getText().toString()));
            }
            // Tax is zero when unchecked or when the rate is 0; with net 2500 and a 9% rate it is
            // 225, for a total of 2725.
            long tax = cbVat.isChecked() && org.defaultVatRate > 0 ? Math.round(net * (org.defaultVatRate / 100.0)) : 0;
            tvTotals.setText(I18n.tr(ctx, "جمع ناخالص: ", "Gross: ", "الإجمالي: ", "Брутто: ") + AppDialogs.money(ctx, gross, org.baseCurrency)
                + "\n" + I18n.tr(ctx, "تخفیف: ", "Discount: ", "الخصم: ", "Скидка: ") + AppDialogs.money(ctx, gross - net, org.baseCurrency)
                + "\n" + I18n.tr(ctx, "مالیات: ", "VAT: ", "الضريبة: ", "НДС: ") + AppDialogs.money(ctx, tax, org.baseCurrency)
                + "\n" + I18n.tr(ctx, "مبلغ نهایی: ", "Total: ", "المجموع: ", "Итого: ") + AppDialogs.money(ctx, net + tax, org.baseCurrency));
        };
        // cbVat and tvTotals must exist before the first line is added, because addInvoiceLine
        // ends by running recalc, which reads both.
        Runnable addLine = () -> addInvoiceLine(ctx, db, linesBox, rows, items, spKind, recalc);
        addLine.run();
        addOutlineButton(ctx, body, I18n.tr(ctx, "+ افزودن ردیف", "+ Add line", "+ إضافة بند", "+ Добавить строку"), UiKit.primaryAccent(ctx))
            .setOnClickListener(v -> addLine.run());

        body.addView(cbVat);
        // Toggling VAT refreshes the totals at once.
        cbVat.setOnCheckedChangeListener((b, checked) -> recalc.run());
        body.addView(UiKit.label(ctx, I18n.tr(ctx, "شیوه تسویه:", "Settlement:", "طريقة الدفع:", "Оплата:")));
        // Position 1 means cash; that index test is what is passed to postInvoiceLines as the cash
        // flag.
        Spinner spPay = UiKit.spinner(ctx, new String[]{I18n.tr(ctx, "نسیه", "Credit", "آجل", "В кредит"), I18n.tr(ctx, "نقدی", "Cash", "نقدا", "Наличными")});
        body.addView(spPay);
        body.addView(UiKit.label(ctx, I18n.tr(ctx, "حساب بانک / صندوق (نقدی):", "Cash / bank account (cash):", "حساب النقد / البنك:", "Касса / банк (наличные):")));
        Spinner spBank = UiKit.spinner(ctx, db.getBankAccountLabels().toArray(new String[0]));
        body.addView(spBank);
        body.addView(UiKit.label(ctx, I18n.tr(ctx, "شماره مرجع مالیاتی (اختیاری):", "Tax reference no. (optional):", "الرقم الضريبي:", "Налоговый номер:")));
        EditText etTaxNo = UiKit.input(ctx, "", false);
        body.addView(etTaxNo);
        body.addView(tvTotals);
        recalc.run();

        Button btnSave = UiKit.primaryButton(ctx, I18n.tr(ctx, "ثبت فاکتور و سند", "Post Invoice", "ترحيل الفاتورة", "Провести счёт"), GREEN);
        btnSave.setOnClickListener(v -> {
            List<LocalAccountingDb.InvoiceLine> lines = new ArrayList<>();
            for (LineRow r : rows) {
                long q = PersianUtils.parseAmount(r.qty.getText().toString());
                long p = PersianUtils.parseAmount(r.price.getText().toString());
                // The quantity must fit an int because InvoiceLine takes it as one; any bad line
                // stops the save and keeps the dialog open.
                if (r.item.getSelectedItem() == null || q <= 0 || q > Integer.MAX_VALUE || p <= 0) {
                    toast(ctx, I18n.t(ctx, "هر ردیف کالا، تعداد و قیمت معتبر می‌خواهد.", "Every line needs an item, a quantity and a price."));
                    return;
                }
                lines.add(new LocalAccountingDb.InvoiceLine(r.item.getSelectedItem().toString(), (int) q, p, PersianUtils.parseAmount(r.discount.getText().toString())));
            }
            // The remove controls can empty the list, so a save with no lines is refused.
            if (lines.isEmpty()) {
                toast(ctx, I18n.t(ctx, "دست‌کم یک ردیف لازم است.", "Add at least one line."));
                return;
            }
            String party = spParty.getSelectedItem() == null ? "" : spParty.getSelectedItem().toString();
            // Bank labels read "code — name"; the code is the part before the dash.
            String bank = spBank.getSelectedItem() == null ? "" : spBank.getSelectedItem().toString().split(" — ")[0];
            // A negative result from postInvoiceLines means the invoice was not saved; the dialog
            // stays open so nothing typed is lost.
            if (db.postInvoiceLines(dates[0], dates[1], INVOICE_KINDS[spKind.getSelectedItemPosition()], party, lines,
                    cbVat.isChecked(), spPay.getSelectedItemPosition() == 1, bank, etTaxNo.getText().toString().trim()) < 0) {
                toast(ctx, I18n.t(ctx, "ثبت فاکتور ناموفق بود.", "The invoice could not be saved."));
                return;
            }
            AppDialogs.done(dlg, ref);
        });
        body.addView(btnSave);
        dlg.show();
    }

    /**
     * Adds one item line: item spinner, quantity, unit price, discount and a remove control. The
     * price is prefilled with the item's default (sale price, or cost for a purchase) when an
     * item is picked.
     */
    private static void addInvoiceLine(Activity ctx, LocalAccountingDb db, LinearLayout box, List<LineRow> rows, String[] items,
                                       Spinner spKind, Runnable recalc) {
        // Builds the line's views, wires them to recalc, then registers the line in both the list
        // and the box.
        LineRow r = new LineRow();
        r.view = new LinearLayout(ctx);
        r.view.setOrientation(LinearLayout.VERTICAL);
        r.view.setBackground(UiKit.subtleBoxDrawable(ctx, 12));
        r.view.setPadding(UiKit.dp(ctx, 8), UiKit.dp(ctx, 6), UiKit.dp(ctx, 8), UiKit.dp(ctx, 6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, UiKit.dp(ctx, 4), 0, UiKit.dp(ctx, 4));
        r.view.setLayoutParams(lp);
        r.item = UiKit.spinner(ctx, items);
        r.view.addView(r.item);
        LinearLayout fields = new LinearLayout(ctx);
        r.qty = UiKit.input(ctx, I18n.tr(ctx, "تعداد", "Qty", "الكمية", "Кол-во"), true);
        // Quantity starts at 1, so a new line already totals to its prefilled price.
        r.qty.setText("1");
        r.price = UiKit.input(ctx, I18n.tr(ctx, "فی واحد", "Unit price", "سعر الوحدة", "Цена"), true);
        r.discount = UiKit.input(ctx, I18n.tr(ctx, "تخفیف", "Discount", "الخصم", "Скидка"), true);
        fields.addView(r.qty, new LinearLayout.LayoutParams(0, -2, 1));
        // Price and discount get twice the width of quantity, with the remove control after them.
        fields.addView(r.price, new LinearLayout.LayoutParams(0, -2, 2));
        fields.addView(r.discount, new LinearLayout.LayoutParams(0, -2, 2));
        TextView remove = text(ctx, "✕", 16f, RED, true);
        remove.setPadding(UiKit.dp(ctx, 10), UiKit.dp(ctx, 8), UiKit.dp(ctx, 6), UiKit.dp(ctx, 8));
        // The line leaves the list and the box together, then totals are recomputed, so the totals
        // and the save never see a removed line.
        remove.setOnClickListener(v -> {
            rows.remove(r);
            box.removeView(r.view);
            recalc.run();
        });
        fields.addView(remove);
        r.view.addView(fields);
        if (items.length > 0) {
            // The price uses the invoice kind as it is when the line is added; spKind has no
            // listener here, so changing the kind later leaves prices already filled as they are.
            r.price.setText(String.valueOf(db.getItemDefaultPrice(items[0], spKind.getSelectedItemPosition() != 1)));
        }
        // Only a change of item refills the price, so the spinner's first selection event keeps
        // what the user typed.
        final int[] shown = {0};
        r.item.setOnItemSelectedListener(AppDialogs.onSelected(() -> {
            int pos = r.item.getSelectedItemPosition();
            if (pos == shown[0]) return;
            shown[0] = pos;
            // The same kind test as at creation picks the sale price or the cost for the new item.
            r.price.setText(String.valueOf(db.getItemDefaultPrice(items[pos], spKind.getSelectedItemPosition() != 1)));
        }));
        // recalc is handed to AppDialogs.onEdit along with the three numeric fields, so typing in
        // any of them updates the totals.
        AppDialogs.onEdit(recalc, r.qty, r.price, r.discount);
        // The row joins the list before recalc runs, so the new line is included in the totals at
        // once.
        rows.add(r);
        box.addView(r.view);
        recalc.run();
    }
}
