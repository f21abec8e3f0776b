/*
 * Renders personal-finance dashboard cards and their modal dialogs. The features are parsing
 * pasted bank SMS text into a transaction, goal savings boxes, bank loan installment tracking,
 * 30-day category budgets with tag balances, and amount-weighted cheque maturity with a discount
 * calculator. Each build method reads rows from LocalAccountingDb with raw SQL, draws one card,
 * and wires buttons or row taps to a show method. Each modal collects input, calls one
 * LocalAccountingDb write method, dismisses itself, then calls the Refreshable's onDataChanged so
 * the caller can rebuild the cards. All methods are static UI-thread code that share no state
 * beyond the Activity and database passed in.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only holder of card builders and dialogs; nothing is cached between calls, so every card
 * reflects the database at the moment it is built.
 */
public final class HolooProSuite {

    /**
     * Private constructor so the class is only used through its static methods.
     */
    private HolooProSuite() {}

    /**
     * Formats an amount followed by its localized currency unit. When UiKit.isPrivacyMasked is
     * true, the digits are replaced by a fixed run of bullets, so the masked text reveals neither
     * the amount nor its magnitude while the unit is still shown.
     */
    private static String fmtVal(Context ctx, long value, String currency) {
        if (UiKit.isPrivacyMasked(ctx)) {
            return "••••••" + " " + I18n.currencyUnit(ctx, currency);
        }
        return PersianUtils.fmt(ctx, value) + " " + I18n.currencyUnit(ctx, currency);
    }

    // =========================================================================
    // SMART CLIPBOARD / SMS BANK LOG ANALYZER & BANK MESSAGE PARSER
    // =========================================================================
    public static void showSmartBankSmsModal(Activity ctx, LocalAccountingDb db, String smsText, AppDialogs.Refreshable ref) {
        // Builds the SMS-parsing dialog. The text box drives everything: each change re-runs the
        // parser, which fills wallet, type, amount, category and tag. The save button writes
        // exactly what those fields hold at tap time, so the user can correct any parsed value
        // before saving.
        LinearLayout body = new LinearLayout(ctx); body.setOrientation(LinearLayout.VERTICAL);
        Dialog dlg = AppDialogs.createThemedModal(ctx, I18n.tr(ctx, "ثبت هوشمند پیامک بانکی و رسید", "Smart Bank SMS & Receipt Parser", "قارئ الرسائل البنكية الذكي", "Умный разбор банковских СМС и чеков"), 
            I18n.tr(ctx, "تشخیص خودکار مبلغ، نوع تراکنش، تبدیل ریال/تومان و دسته‌بندی بدون نیاز به دسترسی پیامک", "Auto-detects amount, Rial->Toman conversion, bank & category with zero invasive permissions", "تحليل تلقائي للمبلغ والعملة والتصنيف", "Автоопределение суммы, валюты, банка и категории (Иран / Сбер / Т-Банк / Syvero Bank)"), body);

        // Try to pre-fill from sms text or clipboard
        String finalSms = smsText != null ? smsText.trim() : "";
        // The clipboard is consulted only when the caller supplied no text. Clipboard text is
        // accepted only if BankSmsParser reports it valid, so unrelated copied text never lands in
        // the box.
        if (finalSms.isEmpty()) {
            // Any exception from clipboard access is swallowed, leaving the field empty instead of
            // failing the whole dialog.
            try {
                ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cb != null && cb.hasPrimaryClip()) {
                    ClipData cd = cb.getPrimaryClip();
                    if (cd != null && cd.getItemCount() > 0 && cd.getItemAt(0).getText() != null) {
                        String clipText = cd.getItemAt(0).getText().toString().trim();
                        if (BankSmsParser.parseText(clipText).valid) {
                            finalSms = clipText;
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        EditText et = UiKit.input(ctx, I18n.tr(ctx, "متن پیامک بانک (ملت، بلوبانک، سامان، اسبربانک، تی‌بانک یا رسید وزین‌بانک) را اینجا جای‌گذاری کنید...", "Paste bank SMS or payment receipt here...", "الصق نص الرسالة البنكية هنا...", "Вставьте текст СМС от банка или чек..."), false);
        // Three to five visible lines with top-start gravity, so a multi-line SMS reads naturally
        // in both text directions.
        et.setMinLines(3); et.setMaxLines(5);
        et.setGravity(Gravity.START | Gravity.TOP);
        // This setText runs before the TextWatcher is attached further down, so it does not
        // trigger a parse by itself.
        if (!finalSms.isEmpty()) et.setText(finalSms);
        body.addView(et);

        Button btnPaste = UiKit.outlineButton(ctx, I18n.tr(ctx, "خواندن خودکار آخرین پیامک کپی‌شده از کلیپ‌بورد", "Paste Bank SMS from Clipboard", "لصق من الحافظة", "Вставить СМС из буфера обмена"), Color.parseColor("#3B82F6"));
        LinearLayout.LayoutParams lpPaste = new LinearLayout.LayoutParams(-1, -2);
        lpPaste.setMargins(0, UiKit.dp(ctx, 6), 0, UiKit.dp(ctx, 6));
        btnPaste.setLayoutParams(lpPaste);
        body.addView(btnPaste);

        body.addView(UiKit.label(ctx, I18n.tr(ctx, "کیف‌پول مقصد / مبدأ:", "Target Personal Wallet:", "المحفظة:", "Кошелёк / карта:")));
        // The wallet name list is kept because runParse matches the detected bank against it by
        // index; spinner positions equal list indices.
        List<String> wNames = db.getWalletNames();
        Spinner spWallet = UiKit.spinner(ctx, wNames.toArray(new String[0]));
        body.addView(spWallet);

        // Position 0 is expense and position 1 is income. Both runParse (setSelection) and the
        // save handler ("INCOME" when position is 1) rely on this order.
        Spinner spType = UiKit.spinner(ctx, new String[]{
            I18n.tr(ctx, "برداشت / هزینه (−)", "Expense / Outflow (−)", "مصروف (−)", "Расход (−)"),
            I18n.tr(ctx, "واریز / درآمد (+)", "Income / Inflow (+)", "دخل (+)", "Доход (+)")
        });
        body.addView(UiKit.label(ctx, I18n.tr(ctx, "نوع تراکنش تشخیص‌داده‌شده:", "Detected Type:", "النوع:", "Тип операции:")));
        body.addView(spType);

        // Starts at 0 in the personal base currency. A successful parse overwrites it with the
        // amount converted into the selected wallet's currency.
        EditText etAmount = UiKit.moneyInputWithCurrency(ctx, body, I18n.tr(ctx, "مبلغ نهایی (به ارز کیف‌پول انتخابی):", "Converted Wallet Amount:", "المبلغ:", "Сумма в валюте кошелька:"), "0", I18n.getPersonalBaseCurrency(ctx), 0);

        body.addView(UiKit.label(ctx, I18n.tr(ctx, "دسته‌بندی هوشمند:", "Smart Category:", "التصنيف:", "Категория:")));
        EditText etCat = UiKit.input(ctx, I18n.t(ctx, "خوراک و خرید روزمره", "Daily Purchase"), false);
        body.addView(etCat);

        body.addView(UiKit.label(ctx, I18n.tr(ctx, "مرکز هزینه / پروژه / هشتگ (اختیاری):", "Project / Cost-Center Tag (optional):", "مركز التكلفة:", "Проект / хэштег:")));
        EditText etTag = UiKit.input(ctx, I18n.tr(ctx, "مثلاً سفر_ایروان یا خودرو", "e.g. Trip or Car", "مشروع", "Поездка / Авто"), false);
        body.addView(etTag);

        // Status line under the form. It is green with a checkmark summary on a valid parse, and
        // secondary-colored hint text otherwise.
        TextView tvPreview = new TextView(ctx);
        tvPreview.setTypeface(UiKit.medium(ctx));
        tvPreview.setTextSize(11.2f);
        tvPreview.setTextColor(Color.parseColor("#10B981"));
        tvPreview.setBackground(UiKit.subtleBoxDrawable(ctx, 12));
        int p = UiKit.dp(ctx, 12);
        tvPreview.setPadding(p, UiKit.dp(ctx, 9), p, UiKit.dp(ctx, 9));
        LinearLayout.LayoutParams lpPreview = new LinearLayout.LayoutParams(-1, -2);
        lpPreview.setMargins(0, UiKit.dp(ctx, 6), 0, UiKit.dp(ctx, 6));
        tvPreview.setLayoutParams(lpPreview);
        body.addView(tvPreview);

        // Re-parses the whole text on every call. An invalid parse changes only the preview and
        // returns early, so fields filled by an earlier valid parse, or typed by the user, are
        // left as they are.
        final Runnable runParse = new Runnable() {
            @Override
            public void run() {
                String text = et.getText().toString();
                BankSmsParser.ParsedBankTx parsed = BankSmsParser.parseText(text);
                if (!parsed.valid) {
                    tvPreview.setTextColor(UiKit.textSecondary(ctx));
                    tvPreview.setText(I18n.tr(ctx, "متن پیامک بانکی را وارد کنید تا مبلغ و دسته‌بندی خودکار استخراج شود.", "Paste a bank SMS above to auto-extract amount & category.", "الصق الرسالة البنكية للتحليل التلقائي.", "Вставьте текст банковского СМС для автозаполнения."));
                    return;
                }

                // Auto-select the first wallet whose name contains the detected bank name
                if (!parsed.detectedBank.isEmpty()) {
                    for (int i = 0; i < wNames.size(); i++) {
                        if (wNames.get(i).toLowerCase(Locale.US).contains(parsed.detectedBank.toLowerCase(Locale.US))) {
                            spWallet.setSelection(i);
                            break;
                        }
                    }
                }

                // The target currency is read after the auto-selection above, so conversion uses
                // the wallet just chosen. With no selected name it falls back to the personal base
                // currency.
                String selWName = spWallet.getSelectedItem() != null ? spWallet.getSelectedItem().toString() : "";
                String walletCurrency = selWName.isEmpty() ? I18n.getPersonalBaseCurrency(ctx) : db.getWalletCurrency(selWName);
                // Converts the parsed amount from the currency found in the SMS into the wallet's
                // currency. This converted value, not the raw SMS amount, is what gets saved.
                long normalized = I18n.convertCurrency(ctx, parsed.amount, parsed.currency, walletCurrency);

                spType.setSelection(parsed.isIncome ? 1 : 0);
                // Written as plain digits without grouping. The save handler reads it back through
                // PersianUtils.parseAmount.
                etAmount.setText(String.valueOf(normalized));
                etCat.setText(parsed.category);
                // The tag field is overwritten only when the parser found a tag, so a tag the user
                // typed survives later edits to the SMS text.
                if (!parsed.projectTag.isEmpty()) {
                    etTag.setText(parsed.projectTag);
                }

                tvPreview.setTextColor(Color.parseColor("#10B981"));
                String bankDisp = parsed.detectedBank.isEmpty() ? I18n.t(ctx, "پیامک بانکی شناسایی شد", "Parsed Bank SMS") : parsed.detectedBank;
                // The preview always shows the amount and currency as written in the SMS. The
                // arrow and converted amount are appended only when the SMS currency differs from
                // the wallet currency, ignoring case.
                tvPreview.setText("✓ " + bankDisp + "  ·  " + PersianUtils.fmt(ctx, parsed.amount) + " " + parsed.currency + 
                    (parsed.currency.equalsIgnoreCase(walletCurrency) ? "" : "  →  " + PersianUtils.fmt(ctx, normalized) + " " + walletCurrency));
            }
        };

        // Replaces the text box with the first clipboard item regardless of whether it parses,
        // then parses it. setText already fires afterTextChanged, so runParse runs twice here on
        // identical text.
        btnPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cb != null && cb.hasPrimaryClip() && cb.getPrimaryClip().getItemCount() > 0) {
                        CharSequence cs = cb.getPrimaryClip().getItemAt(0).getText();
                        if (cs != null) {
                            et.setText(cs.toString());
                            runParse.run();
                        }
                    }
                } catch (Exception ignored) {}
            }
        });

        // Only afterTextChanged is used. Every edit re-parses, so changing the SMS text overwrites
        // the amount and category fields again.
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { runParse.run(); }
        });

        // Needed because the prefill setText happened before the watcher existed; without this
        // call a prefilled dialog would open with empty parsed fields.
        if (!finalSms.isEmpty()) {
            runParse.run();
        }

        Button btnSave = UiKit.primaryButton(ctx, I18n.tr(ctx, "ثبت قطعی تراکنش پیامک در کیف‌پول", "Save Parsed Transaction", "حفظ العملية", "Сохранить операцию"), Color.parseColor("#10B981"));
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects zero or negative amounts. A null spinner selection means there are no
                // wallets, so nothing can be saved; the dialog stays open after the toast.
                long amt = PersianUtils.parseAmount(etAmount.getText().toString());
                if (amt <= 0 || spWallet.getSelectedItem() == null) {
                    Toast.makeText(ctx, I18n.t(ctx, "مبلغ معتبر نیست.", "Invalid amount."), Toast.LENGTH_SHORT).show();
                    return;
                }
                String typeStr = spType.getSelectedItemPosition() == 1 ? "INCOME" : "EXPENSE";
                String finalCat = etCat.getText().toString().trim();
                // An empty category falls back to a fixed localized label, so no transaction is
                // stored without one.
                if (finalCat.isEmpty()) finalCat = I18n.t(ctx, "تراکنش بانکی", "Bank SMS");
                // Collapses all whitespace runs, including line breaks, into single spaces, then
                // caps the text at 80 characters plus an ellipsis. Example: a 120-character SMS
                // becomes its first 80 characters followed by "…", 81 characters in all.
                String cleanDesc = et.getText().toString().trim().replaceAll("\\s+", " ");
                if (cleanDesc.length() > 80) cleanDesc = cleanDesc.substring(0, 80) + "…";
                // Stored with today's ISO date and the amount from the editable field, which is in
                // the selected wallet's currency, together with the trimmed tag and the shortened
                // SMS text as description.
                db.addPersonalTxWithTag(PersianUtils.todayIso(), typeStr, spWallet.getSelectedItem().toString(), finalCat, amt, etTag.getText().toString().trim(), cleanDesc);
                // Dismiss happens before the refresh callback, so the caller rebuilds its cards
                // with the dialog already gone.
                dlg.dismiss();
                if (ref != null) ref.onDataChanged();
            }
        });
        body.addView(btnSave);
        dlg.show();
    }

    // =========================================================================
    // GOAL-BASED SAVINGS BOXES (Syvero Vaults/Safeboxes)
    // =========================================================================
    public static LinearLayout buildPersonalSavingsBoxesCard(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
        // The header total comes from the database already expressed in the personal base
        // currency, while each box row below shows its own currency.
        String pb = I18n.getPersonalBaseCurrency(ctx);
        long totalSaved = db.getPersonalTotalSavingsBoxesInBase(ctx);

        LinearLayout card = UiKit.card(ctx, I18n.tr(ctx, "باکس‌های پس‌انداز هدفمند (وزین‌باکس شخصی)", "Goal Savings Boxes (Syvero Vaults)", "صناديق الادخار الهادفة", "Целевые копилки (Syvero Box)"),
            I18n.tr(ctx, "جمع پس‌انداز هدفمند: ", "Total Saved in Boxes: ", "إجمالي الادخار: ", "Накоплено в копилках: ") + fmtVal(ctx, totalSaved, pb));

        Button btnNew = UiKit.outlineButton(ctx, I18n.tr(ctx, "+ ساخت باکس هدف جدید (طلا، سفر، خودرو، ذخیره اضطراری)", "+ Create New Savings Goal Box", "+ إنشاء صندوق ادخار جديد", "+ Создать новую целевую копилку"), Color.parseColor("#10B981"));
        btnNew.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showNewSavingsBoxModal(ctx, db, ref); } });
        card.addView(btnNew);

        // Newest boxes first (id DESC). The cursor is read to the end and closed after the loop.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT id, name, target_amount, saved_amount, currency, color_hex FROM personal_savings_boxes ORDER BY id DESC", null);
        while (c.moveToNext()) {
            int bId = c.getInt(0);
            String bName = c.getString(1);
            // The target is clamped to at least 1 so the percentage division below can never
            // divide by zero.
            long target = Math.max(1, c.getLong(2));
            long saved = c.getLong(3);
            String bCurr = c.getString(4);
            String hex = c.getString(5);
            // Missing colors, or values not starting with '#', fall back to the default green
            // before Color.parseColor.
            if (hex == null || !hex.startsWith("#")) hex = "#10B981";
            int color = Color.parseColor(hex);
            // Rounded percentage of the target, capped at 100. Example: saved 750 of target 1000
            // gives 75; saved 1500 gives 150, shown as 100.
            int pct = (int) Math.min(100, Math.round((saved * 100.0) / target));

            LinearLayout box = new LinearLayout(ctx); box.setOrientation(LinearLayout.VERTICAL);
            box.setBackground(UiKit.subtleBoxDrawable(ctx, 14));
            box.setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 10), UiKit.dp(ctx, 12), UiKit.dp(ctx, 10));
            LinearLayout.LayoutParams lbox = new LinearLayout.LayoutParams(-1, -2);
            lbox.setMargins(0, UiKit.dp(ctx, 5), 0, UiKit.dp(ctx, 3));
            box.setLayoutParams(lbox);

            LinearLayout topRow = new LinearLayout(ctx); topRow.setOrientation(LinearLayout.HORIZONTAL); topRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView tvName = new TextView(ctx); tvName.setText(bName); tvName.setTypeface(UiKit.bold(ctx)); tvName.setTextSize(12.4f); tvName.setTextColor(UiKit.textPrimary(ctx));
            // Weight 1 with zero width lets the name take all space left after the percentage
            // badge.
            topRow.addView(tvName, new LinearLayout.LayoutParams(0, -2, 1));
            topRow.addView(UiKit.badge(ctx, PersianUtils.fmt(ctx, pct) + "%", color));
            box.addView(topRow);

            TextView tvAmts = new TextView(ctx); tvAmts.setText(fmtVal(ctx, saved, bCurr) + "  /  " + fmtVal(ctx, target, bCurr));
            tvAmts.setTypeface(UiKit.medium(ctx)); tvAmts.setTextSize(10.8f); tvAmts.setTextColor(UiKit.textSecondary(ctx));
            tvAmts.setPadding(0, UiKit.dp(ctx, 3), 0, UiKit.dp(ctx, 6));
            box.addView(tvAmts);

            box.addView(progressBarView(ctx, pct, color));

            // The click captures this row's values at build time, so the transfer dialog shows the
            // snapshot taken when the card was built, not a fresh read.
            box.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showSavingsBoxTransferModal(ctx, db, bId, bName, saved, target, bCurr, ref); }
            });
            card.addView(box);
        }
        c.close();
        return card;
    }

    /**
     * Creates a new goal box from a name, a currency chosen from I18n.SUPPORTED_CURRENCIES, and a
     * positive target amount.
     */
    public static void showNewSavingsBoxModal(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
        LinearLayout body = new LinearLayout(ctx); body.setOrientation(LinearLayout.VERTICAL);
        Dialog dlg = AppDialogs.createThemedModal(ctx, I18n.tr(ctx, "ایجاد باکس پس‌انداز هدفمند", "New Savings Goal Box", "صندوق ادخار جديد", "Новая целевая копилка"),
            I18n.tr(ctx, "پس‌انداز مرحله‌ای به هر ارز، طلا یا تتر متصل به کیف‌پول‌ها", "Multi-currency goal vault linked to your personal wallets", "ادخار متعدد العملات", "Накопления в любой валюте, золото или USDT"), body);

        body.addView(UiKit.label(ctx, I18n.t(ctx, "نام هدف پس‌انداز:", "Goal Name:")));
        EditText etName = UiKit.input(ctx, I18n.t(ctx, "مثلاً صندوق اضطراری، خرید خودرو یا طلا", "e.g. Emergency Fund or Gold"), false);
        body.addView(etName);

        body.addView(UiKit.label(ctx, I18n.t(ctx, "واحد دارایی باکس:", "Box Currency / Asset:")));
        // Labels are built in the same order as SUPPORTED_CURRENCIES, so the spinner position
        // indexes that array directly when saving.
        String[] labels = new String[I18n.SUPPORTED_CURRENCIES.length];
        for (int i = 0; i < I18n.SUPPORTED_CURRENCIES.length; i++) labels[i] = I18n.currencyPickerLabel(ctx, I18n.SUPPORTED_CURRENCIES[i]);
        Spinner sp = UiKit.spinner(ctx, labels);
        body.addView(sp);

        EditText etTarget = UiKit.moneyInputWithCurrency(ctx, body, I18n.t(ctx, "مبلغ هدف نهایی:", "Target Amount:"), "0", I18n.SUPPORTED_CURRENCIES[0], 0);

        Button btn = UiKit.primaryButton(ctx, I18n.t(ctx, "ایجاد باکس پس‌انداز", "Create Savings Box"), Color.parseColor("#10B981"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String title = etName.getText().toString().trim();
                long tAmt = PersianUtils.parseAmount(etTarget.getText().toString());
                // An empty name or a non-positive target returns silently, and the dialog stays
                // open.
                if (title.isEmpty() || tAmt <= 0) return;
                String curr = I18n.SUPPORTED_CURRENCIES[sp.getSelectedItemPosition()];
                // Every new box gets the date from PersianUtils.plusDaysIso(180) and the fixed
                // green color; this dialog offers no control for either.
                db.addPersonalSavingsBox(title, tAmt, curr, PersianUtils.plusDaysIso(180), "#10B981");
                dlg.dismiss();
                if (ref != null) ref.onDataChanged();
            }
        });
        body.addView(btn);
        dlg.show();
    }

    /**
     * One amount field serves both directions; the boolean passed to moveSavingsBoxFunds decides
     * it (true deposits from the wallet, false withdraws back to it).
     */
    private static void showSavingsBoxTransferModal(Activity ctx, LocalAccountingDb db, int bId, String bName, long saved, long target, String bCurr, AppDialogs.Refreshable ref) {
        LinearLayout body = new LinearLayout(ctx); body.setOrientation(LinearLayout.VERTICAL);
        // The subtitle shows saved over target as captured when the card row was built.
        Dialog dlg = AppDialogs.createThemedModal(ctx, bName, fmtVal(ctx, saved, bCurr) + "  /  " + fmtVal(ctx, target, bCurr), body);

        Spinner spWallet = UiKit.spinner(ctx, db.getWalletNames().toArray(new String[0]));
        body.addView(UiKit.label(ctx, I18n.t(ctx, "کیف‌پول مرتبط:", "Linked Wallet:")));
        body.addView(spWallet);

        // Prefilled with the amount still missing to reach the target, never negative. Example:
        // target 1000 and saved 750 prefill 250; saved 1200 prefills 0.
        EditText etAmt = UiKit.moneyInputWithCurrency(ctx, body, I18n.t(ctx, "مبلغ انتقال (", "Amount (") + I18n.currencyUnit(ctx, bCurr) + "):", "0", bCurr, Math.max(0, target - saved));

        Button btnDeposit = UiKit.primaryButton(ctx, I18n.t(ctx, "+ واریز از کیف‌پول به باکس پس‌انداز", "+ Deposit into Savings Box"), Color.parseColor("#10B981"));
        btnDeposit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                long tAmt = PersianUtils.parseAmount(etAmt.getText().toString());
                // Zero or negative amounts, or no wallets, leave the dialog open without any
                // database change.
                if (tAmt <= 0 || spWallet.getSelectedItem() == null) return;
                db.moveSavingsBoxFunds(bId, spWallet.getSelectedItem().toString(), tAmt, true);
                dlg.dismiss();
                if (ref != null) ref.onDataChanged();
            }
        });
        body.addView(btnDeposit);

        Button btnWithdraw = UiKit.outlineButton(ctx, I18n.t(ctx, "− برداشت از باکس و برگشت به کیف‌پول", "− Withdraw Back to Wallet"), Color.parseColor("#3B82F6"));
        LinearLayout.LayoutParams lw = new LinearLayout.LayoutParams(-1, -2);
        lw.setMargins(0, UiKit.dp(ctx, 6), 0, UiKit.dp(ctx, 6));
        btnWithdraw.setLayoutParams(lw);
        btnWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                long tAmt = PersianUtils.parseAmount(etAmt.getText().toString());
                if (tAmt <= 0 || spWallet.getSelectedItem() == null) return;
                db.moveSavingsBoxFunds(bId, spWallet.getSelectedItem().toString(), tAmt, false);
                dlg.dismiss();
                if (ref != null) ref.onDataChanged();
            }
        });
        body.addView(btnWithdraw);

        Button btnDelBox = UiKit.outlineButton(ctx, I18n.t(ctx, "حذف این باکس هدف", "Delete Goal Box"), Color.parseColor("#DC2626"));
        btnDelBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Deletes on a single tap; no confirmation step comes first.
                db.deletePersonalSavingsBox(bId);
                dlg.dismiss();
                if (ref != null) ref.onDataChanged();
            }
        });
        body.addView(btnDelBox);

        dlg.show();
    }

    // =========================================================================
    // BANK LOAN REPAYMENT SCHEDULER
    // =========================================================================
    public static LinearLayout buildPersonalBankLoansCard(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
        String pb = I18n.getPersonalBaseCurrency(ctx);
        // The header shows the remaining loan balance as the database computes it in the personal
        // base currency.
        long loansLeft = db.getPersonalRemainingLoansInBase(ctx);

        LinearLayout card = UiKit.card(ctx, I18n.tr(ctx, "وام‌های بانکی، سود تسهیلات و جدول اقساط", "Bank Loans & Installment Schedule", "القروض البنكية وجدول الأقساط", "Банковские кредиты и график платежей"),
            I18n.tr(ctx, "مانده کل اقساط آتی: ", "Remaining Loan Balance: ", "المتبقي من القروض: ", "Остаток по кредитам: ") + fmtVal(ctx, loansLeft, pb));

        Button btnNew = UiKit.outlineButton(ctx, I18n.tr(ctx, "+ ثبت وام بانکی جدید با محاسبه قسط و سود", "+ Register Bank Loan & Amortization", "+ تسجيل قرض بنكي جديد", "+ Добавить кредит и график платежей"), Color.parseColor("#8B5CF6"));
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showNewBankLoanModal(ctx, db, ref); }
        });
        card.addView(btnNew);

        // Newest loans first. Each row supplies amounts, installment counts, currency and next due
        // date for display and for the action dialog.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT id, title, bank_name, principal_amount, total_payback, installment_amount, total_installments, paid_installments, currency, next_due_date FROM personal_bank_loans ORDER BY id DESC", null);
        while (c.moveToNext()) {
            int loanId = c.getInt(0);
            String title = c.getString(1);
            String bankName = c.getString(2);
            long principal = c.getLong(3);
            long payback = c.getLong(4);
            long inst = c.getLong(5);
            // The installment count is clamped to at least 1 to keep the percentage division
            // defined.
            int total = Math.max(1, c.getInt(6));
            int paidCount = c.getInt(7);
            String bCurr = c.getString(8);
            String dueDt = c.getString(9);
            // Paid share of installments, capped at 100. Example: 6 of 24 paid gives 25.
            int pct = (int) Math.min(100, Math.round((paidCount * 100.0) / total));
            // Total interest is payback minus principal, floored at 0. Example: principal 100000
            // with payback 130000 gives 30000; a payback below principal shows 0.
            long interest = Math.max(0, payback - principal);

            LinearLayout r = new LinearLayout(ctx); r.setOrientation(LinearLayout.VERTICAL);
            r.setBackground(UiKit.subtleBoxDrawable(ctx, 14));
            r.setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 10), UiKit.dp(ctx, 12), UiKit.dp(ctx, 10));
            LinearLayout.LayoutParams lr = new LinearLayout.LayoutParams(-1, -2);
            lr.setMargins(0, UiKit.dp(ctx, 5), 0, UiKit.dp(ctx, 3));
            r.setLayoutParams(lr);

            LinearLayout hRow = new LinearLayout(ctx); hRow.setOrientation(LinearLayout.HORIZONTAL); hRow.setGravity(Gravity.CENTER_VERTICAL);
            // The bank name is appended after a dot only when present.
            TextView tvTitle = new TextView(ctx); tvTitle.setText(title + (bankName == null || bankName.isEmpty() ? "" : " · " + bankName));
            tvTitle.setTypeface(UiKit.bold(ctx)); tvTitle.setTextSize(12.3f); tvTitle.setTextColor(UiKit.textPrimary(ctx));
            hRow.addView(tvTitle, new LinearLayout.LayoutParams(0, -2, 1));
            // Once paid installments reach the total, the badge switches to a green paid-off
            // label; otherwise it shows paid over total in purple.
            hRow.addView(UiKit.badge(ctx, paidCount >= total ? I18n.t(ctx, "تسویه کامل ✓", "Paid Off ✓") : PersianUtils.fmt(ctx, paidCount) + " / " + PersianUtils.fmt(ctx, total), 
                paidCount >= total ? Color.parseColor("#10B981") : Color.parseColor("#8B5CF6")));
            r.addView(hRow);

            TextView tvDet = new TextView(ctx);
            tvDet.setText(I18n.tr(ctx, "مبلغ هر قسط: ", "Installment: ", "القسط: ", "Платёж: ") + fmtVal(ctx, inst, bCurr) + "  ·  " +
                          I18n.tr(ctx, "سود کل وام: ", "Interest: ", "الفائدة: ", "Переплата: ") + fmtVal(ctx, interest, bCurr) + "\n" +
                          I18n.tr(ctx, "سررسید قسط بعد: ", "Next Due: ", "الاستحقاق القادم: ", "След. платёж: ") + PersianUtils.formatDate(ctx, dueDt));
            tvDet.setTypeface(UiKit.regular(ctx)); tvDet.setTextSize(10.6f); tvDet.setTextColor(UiKit.textSecondary(ctx));
            tvDet.setPadding(0, UiKit.dp(ctx, 3), 0, UiKit.dp(ctx, 6));
            r.addView(tvDet);

            r.addView(progressBarView(ctx, pct, Color.parseColor("#8B5CF6")));

            r.setOnClickListener(new View.OnClickListener() {
                // The snapshot of installment amount and counts goes to the action dialog; it
                // decides there whether to offer a payment button.
                @Override public void onClick(View v) { showLoanActionModal(ctx, db, loanId, title, inst, paidCount, total, bCurr, ref); }
            });
            card.addView(r);
        }
        c.close();
        return card;
    }

    /**
     * Collects loan details and hands raw totals to addPersonalBankLoan; the per-installment
     * amount is not computed in this dialog.
     */
    public static void showNewBankLoanModal(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
        LinearLayout body = new LinearLayout(ctx); body.setOrientation(LinearLayout.VERTICAL);
        Dialog dlg = AppDialogs.createThemedModal(ctx, I18n.tr(ctx, "ثبت وام بانکی و جدول اقساط", "Register Bank Loan & Schedule", "تسجيل قرض بنكي", "Новый банковский кредит"),
            I18n.tr(ctx, "محاسبه خودکار مبلغ هر قسط، سود تسهیلات و کسر یک‌کلیکی از کیف‌پول", "Auto-calculates monthly installment, total interest & 1-tap payment", "حساب تلقائي للأقساط والفوائد", "Авторасчёт ежемесячного платежа и переплаты"), body);

        body.addView(UiKit.label(ctx, I18n.t(ctx, "عنوان وام / تسهیلات:", "Loan Title:")));
        EditText etTitle = UiKit.input(ctx, I18n.t(ctx, "مثلاً وام مسکن یا وام ویپاد / بلوبانک", "e.g. Housing or Auto Loan"), false);
        body.addView(etTitle);

        body.addView(UiKit.label(ctx, I18n.t(ctx, "نام بانک:", "Bank Name:")));
        EditText etBank = UiKit.input(ctx, I18n.t(ctx, "بانک مسکن / سامان / ویپاد", "Bank Name"), false);
        body.addView(etBank);

        String[] labels = new String[I18n.SUPPORTED_CURRENCIES.length];
        for (int i = 0; i < I18n.SUPPORTED_CURRENCIES.length; i++) labels[i] = I18n.currencyPickerLabel(ctx, I18n.SUPPORTED_CURRENCIES[i]);
        Spinner spCurr = UiKit.spinner(ctx, labels);
        body.addView(UiKit.label(ctx, I18n.t(ctx, "واحد ارز وام:", "Currency:")));
        body.addView(spCurr);

        String pb = I18n.getPersonalBaseCurrency(ctx);
        EditText etPrincipal = UiKit.moneyInputWithCurrency(ctx, body, I18n.t(ctx, "مبلغ اصل وام دریافتی:", "Principal Loan Amount:"), "0", pb, 0);
        EditText etPayback = UiKit.moneyInputWithCurrency(ctx, body, I18n.t(ctx, "کل بازپرداخت با سود (در وام قرض‌الحسنه معادل اصل وام):", "Total Payback (Principal + Interest):"), "0", pb, 0);

        body.addView(UiKit.label(ctx, I18n.t(ctx, "تعداد کل اقساط (ماه):", "Total Installments (Months):")));
        // Defaults to 24 installments, both as hint and as the initial text.
        EditText etInstCount = UiKit.input(ctx, "24", true);
        etInstCount.setText("24");
        body.addView(etInstCount);

        body.addView(UiKit.label(ctx, I18n.t(ctx, "تعداد اقساط پرداخت‌شده تا امروز:", "Already Paid Installments:")));
        EditText etPaidCount = UiKit.input(ctx, "0", true);
        etPaidCount.setText("0");
        body.addView(etPaidCount);

        Button btn = UiKit.primaryButton(ctx, I18n.t(ctx, "ثبت وام و ساخت جدول اقساط", "Save Loan Schedule"), Color.parseColor("#8B5CF6"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String title = etTitle.getText().toString().trim();
                long principal = PersianUtils.parseAmount(etPrincipal.getText().toString());
                long payback = PersianUtils.parseAmount(etPayback.getText().toString());
                // A missing or zero payback is treated as equal to the principal, giving a
                // zero-interest loan. Example: principal 50000 with empty payback stores 50000 for
                // both.
                if (payback <= 0) payback = principal;
                // The installment count goes through parseAmount and is forced to at least 1, so
                // an empty field stores 1.
                int instCount = Math.max(1, (int) PersianUtils.parseAmount(etInstCount.getText().toString()));
                int paidCount = (int) PersianUtils.parseAmount(etPaidCount.getText().toString());
                // Validation runs after parsing; an empty title or non-positive principal returns
                // silently.
                if (title.isEmpty() || principal <= 0) return;

                String curr = I18n.SUPPORTED_CURRENCIES[spCurr.getSelectedItemPosition()];
                // The first due date is set 30 days from today.
                String nextDue = PersianUtils.plusDaysIso(30);
                db.addPersonalBankLoan(title, etBank.getText().toString().trim(), principal, payback, instCount, paidCount, curr, nextDue, "");
                dlg.dismiss();
                if (ref != null) ref.onDataChanged();
            }
        });
        body.addView(btn);
        dlg.show();
    }

    /**
     * Offers paying the next installment from a chosen wallet, or deleting the loan. Counts shown
     * are the snapshot from the card row.
     */
    private static void showLoanActionModal(Activity ctx, LocalAccountingDb db, int loanId, String title, long inst, int paidCount, int total, String bCurr, AppDialogs.Refreshable ref) {
        LinearLayout body = new LinearLayout(ctx); body.setOrientation(LinearLayout.VERTICAL);
        Dialog dlg = AppDialogs.createThemedModal(ctx, title, I18n.t(ctx, "قسط ماهانه: ", "Monthly Installment: ") + fmtVal(ctx, inst, bCurr) + "  ·  " + paidCount + "/" + total, body);

        Spinner spWallet = UiKit.spinner(ctx, db.getWalletNames().toArray(new String[0]));
        body.addView(UiKit.label(ctx, I18n.t(ctx, "پرداخت قسط از کیف‌پول:", "Pay Installment from Wallet:")));
        body.addView(spWallet);

        // The pay button exists only while installments remain. nextNo is 1-based, so with 5 paid
        // the button offers installment 6.
        if (paidCount < total) {
            final int nextNo = paidCount + 1;
            Button btnPayNext = UiKit.primaryButton(ctx, I18n.t(ctx, "پرداخت قسط #" + PersianUtils.fmt(ctx, nextNo) + " و ثبت خودکار هزینه", "Pay Installment #" + nextNo + " Now"), Color.parseColor("#8B5CF6"));
            btnPayNext.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (spWallet.getSelectedItem() == null) return;
                    // The wallet name is passed to payNextLoanInstallment, which does the payment
                    // bookkeeping in the database.
                    db.payNextLoanInstallment(loanId, spWallet.getSelectedItem().toString());
                    dlg.dismiss();
                    if (ref != null) ref.onDataChanged();
                }
            });
            body.addView(btnPayNext);
        }

        Button btnDel = UiKit.outlineButton(ctx, I18n.t(ctx, "حذف پرونده این وام", "Delete Loan"), Color.parseColor("#DC2626"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, UiKit.dp(ctx, 8), 0, 0);
        btnDel.setLayoutParams(lp);
        btnDel.setOnClickListener(new View.OnClickListener() {
            // Deletes on one tap, then dismisses and refreshes.
            @Override public void onClick(View v) { db.deletePersonalBankLoan(loanId); dlg.dismiss(); if (ref != null) ref.onDataChanged(); }
        });
        body.addView(btnDel);

        dlg.show();
    }

    // =========================================================================
    // CATEGORY BUDGETS (30-Day Envelopes) & COST-CENTER / HASHTAG BALANCES
    // =========================================================================
    public static LinearLayout buildCategoryBudgetsAndTagsCard(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
        LinearLayout card = UiKit.card(ctx, I18n.tr(ctx, "بودجه‌بندی هوشمند سرفصل‌ها و مراکز هزینه", "Category Budgets & Cost-Center Tags", "ميزانية الفئات ومراكز التكلفة", "Бюджеты по категориям и проекты"),
            I18n.tr(ctx, "کنترل سقف هزینه ۳۰ روز اخیر به تفکیک هر سرفصل (فراتر از هلو)", "Rolling 30-day category envelopes with burn-rate alerts", "مراقبة حدود الإنفاق لكل فئة", "Контроль лимитов расходов по каждой категории"));

        Button btnAdd = UiKit.outlineButton(ctx, I18n.tr(ctx, "+ تعیین سقف بودجه برای سرفصل هزینه", "+ Set Category Spending Limit", "+ تحديد سقف ميزانية لفئة", "+ Задать лимит для категории"), Color.parseColor("#F59E0B"));
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showCategoryBudgetModal(ctx, db, ref); }
        });
        card.addView(btnAdd);

        SQLiteDatabase sdb = db.getReadableDatabase();
        // Each budget row supplies a category name, a limit and the currency that limit is stored
        // in.
        Cursor c = sdb.rawQuery("SELECT id, category, monthly_limit, currency FROM personal_category_budgets ORDER BY id DESC", null);
        while (c.moveToNext()) {
            final int bId = c.getInt(0);
            String cat = c.getString(1);
            // The limit is clamped to at least 1 so the percentage below never divides by zero.
            long limit = Math.max(1, c.getLong(2));
            String bCurr = c.getString(3);

            // Spending is asked for in the budget's own currency, so it compares directly with the
            // limit.
            long spent = db.getCategorySpentRecent30Days(ctx, cat, bCurr);
            int pct = (int) Math.min(100, Math.round((spent * 100.0) / limit));
            // Below 70 percent shows green, 70 to 89 amber, 90 and above red. Example: 800 spent
            // of 1000 gives 80, amber.
            int col = pct >= 90 ? Color.parseColor("#F43F5E") : (pct >= 70 ? Color.parseColor("#F59E0B") : Color.parseColor("#10B981"));

            LinearLayout r = new LinearLayout(ctx); r.setOrientation(LinearLayout.VERTICAL);
            r.setBackground(UiKit.subtleBoxDrawable(ctx, 12));
            r.setPadding(UiKit.dp(ctx, 11), UiKit.dp(ctx, 9), UiKit.dp(ctx, 11), UiKit.dp(ctx, 9));
            LinearLayout.LayoutParams lr = new LinearLayout.LayoutParams(-1, -2);
            lr.setMargins(0, UiKit.dp(ctx, 4), 0, UiKit.dp(ctx, 2));
            r.setLayoutParams(lr);

            LinearLayout hRow = new LinearLayout(ctx); hRow.setOrientation(LinearLayout.HORIZONTAL); hRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView tvCat = new TextView(ctx); tvCat.setText(cat + "  ·  " + fmtVal(ctx, spent, bCurr) + " / " + fmtVal(ctx, limit, bCurr));
            tvCat.setTypeface(UiKit.bold(ctx)); tvCat.setTextSize(11.5f); tvCat.setTextColor(UiKit.textPrimary(ctx));
            hRow.addView(tvCat, new LinearLayout.LayoutParams(0, -2, 1));
            hRow.addView(UiKit.badge(ctx, PersianUtils.fmt(ctx, pct) + "%", col));
            r.addView(hRow);
            // Empty 5dp spacer between the header row and the bar.
            r.addView(new View(ctx), new LinearLayout.LayoutParams(1, UiKit.dp(ctx, 5)));
            r.addView(progressBarView(ctx, pct, col));

            r.setOnClickListener(new View.OnClickListener() {
                // Tapping a budget row deletes that budget immediately and refreshes; there is no
                // edit dialog.
                @Override public void onClick(View v) { db.deleteCategoryBudget(bId); if (ref != null) ref.onDataChanged(); }
            });
            card.addView(r);
        }
        c.close();

        // --- HASHTAG & COST-CENTER BALANCES ---
        String pb = I18n.getPersonalBaseCurrency(ctx);
        // Tag balances read every personal transaction with a non-empty tag. Without ORDER BY,
        // rows arrive in whatever order SQLite returns them.
        Cursor ct = sdb.rawQuery("SELECT project_tag, amount, currency, kind FROM personal_transactions WHERE project_tag IS NOT NULL AND project_tag != ''", null);
        LinkedHashMap<String, Long> tagMap = new LinkedHashMap<>();
        while (ct.moveToNext()) {
            String tag = ct.getString(0);
            // Each amount is converted to the personal base currency first, so tags mixing
            // currencies sum in one unit.
            long amtNormalized = I18n.convertCurrency(ctx, ct.getLong(1), ct.getString(2), pb);
            // Only kind "INCOME" adds; every other kind, expenses included, subtracts.
            boolean inc = "INCOME".equals(ct.getString(3));
            // Running net per tag. Example: an INCOME of 500 and an EXPENSE of 200 under the same
            // tag give 300. LinkedHashMap keeps tags in first-seen order.
            long prevVal = tagMap.containsKey(tag) ? tagMap.get(tag) : 0;
            tagMap.put(tag, prevVal + (inc ? amtNormalized : -amtNormalized));
        }
        ct.close();

        if (!tagMap.isEmpty()) {
            card.addView(UiKit.label(ctx, I18n.tr(ctx, "تراز مراکز هزینه و پروژه‌های شخصی (#هشتگ):", "Cost-Centers & Personal Projects (#Tag):", "مراكز التكلفة:", "Личные проекты (#хэштеги):")));
            for (Map.Entry<String, Long> entry : tagMap.entrySet()) {
                TextView tvTag = new TextView(ctx);
                long bal = entry.getValue();
                // The sign is written separately and fmtVal gets the absolute value, so negatives
                // show a minus sign before a positive number.
                tvTag.setText("#" + entry.getKey() + "   →   " + (bal >= 0 ? "+" : "−") + fmtVal(ctx, Math.abs(bal), pb));
                tvTag.setTypeface(UiKit.semiBold(ctx));
                tvTag.setTextSize(11.3f);
                // A zero balance counts as non-negative and shows in green with a plus sign.
                tvTag.setTextColor(bal >= 0 ? Color.parseColor("#10B981") : Color.parseColor("#F59E0B"));
                tvTag.setPadding(UiKit.dp(ctx, 6), UiKit.dp(ctx, 2), UiKit.dp(ctx, 6), UiKit.dp(ctx, 2));
                card.addView(tvTag);
            }
        }
        return card;
    }

    /**
     * Sets a limit for one of five fixed categories in the personal base currency. The stored
     * category is the localized label text exactly as shown in the spinner.
     */
    public static void showCategoryBudgetModal(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
        String pb = I18n.getPersonalBaseCurrency(ctx);
        LinearLayout body = new LinearLayout(ctx); body.setOrientation(LinearLayout.VERTICAL);
        Dialog dlg = AppDialogs.createThemedModal(ctx, I18n.t(ctx, "تعیین سقف بودجه ماهانه سرفصل", "Set Category Monthly Budget"),
            I18n.t(ctx, "هشدار خودکار هنگام نزدیک‌شدن به سقف بودجه", "Real-time burn-rate tracking"), body);

        Spinner sp = UiKit.spinner(ctx, new String[]{
            I18n.t(ctx, "خوراک و خرید روزمره", "Daily Food & Grocery"),
            I18n.t(ctx, "مسکن، اینترنت و قبوض", "Housing & Utilities"),
            I18n.t(ctx, "حمل‌ونقل و خودرو", "Transport & Auto"),
            I18n.t(ctx, "اشتراک ارزی و هوش مصنوعی", "AI & Subscriptions"),
            I18n.t(ctx, "تفریح، سفر و رستوران", "Dining & Travel")
        });
        body.addView(UiKit.label(ctx, I18n.t(ctx, "انتخاب سرفصل هزینه:", "Expense Category:")));
        body.addView(sp);

        EditText etLim = UiKit.moneyInputWithCurrency(ctx, body, I18n.t(ctx, "سقف مجاز ماهانه (" + pb + "):", "Monthly Limit (" + pb + "):"), "0", pb, 0);

        Button btn = UiKit.primaryButton(ctx, I18n.t(ctx, "ذخیره بودجه سرفصل", "Save Category Budget"), Color.parseColor("#F59E0B"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                long lim = PersianUtils.parseAmount(etLim.getText().toString());
                if (lim <= 0 || sp.getSelectedItem() == null) return;
                // The currency is read again from the settings at save time and passed with the
                // category label and limit.
                db.upsertCategoryBudget(sp.getSelectedItem().toString(), lim, I18n.getPersonalBaseCurrency(ctx));
                dlg.dismiss();
                if (ref != null) ref.onDataChanged();
            }
        });
        body.addView(btn);
        dlg.show();
    }

    // =========================================================================
    // WEIGHTED CHEQUE MATURITY DATE (Ras-Giri) & DISCOUNT RATE MODAL
    // =========================================================================
    public static LinearLayout buildChequeRasGiriCard(Activity ctx, LocalAccountingDb db) {
        // Cheque figures use the active organization's base currency and calendar type, not the
        // personal base currency used by the other cards.
        LocalAccountingDb.OrgProfile org = db.getActiveOrg();
        String curr = org.baseCurrency;

        // Statistics are computed separately for received and issued cheques: count, total amount,
        // weighted days and maturity date.
        LocalAccountingDb.ChequeRasStats statsRec = db.computeChequeRasGiri("RECEIVED");
        LocalAccountingDb.ChequeRasStats statsIss = db.computeChequeRasGiri("ISSUED");

        LinearLayout card = UiKit.card(ctx, I18n.tr(ctx, "راس‌گیری خودکار سبد چک‌ها (میانگین وزنی سررسید)", "Weighted Cheque Maturity (Ras-Giri)", "متوسط استحقاق الشيكات المرجح", "Средневзвешенный срок погашения чеков"),
            org.name + "  ·  " + I18n.tr(ctx, "محاسبه دقیق راس زمانی و ریالی چک‌های در جریان", "Exact amount-weighted maturity date across active cheques", "حساب دقيق لتاريخ الاستحقاق المرجح", "Точный расчёт средневзвешенной даты чеков"));

        TextView tvInfo = new TextView(ctx);
        tvInfo.setTypeface(UiKit.semiBold(ctx)); tvInfo.setTextSize(11.5f); tvInfo.setTextColor(UiKit.textPrimary(ctx));
        tvInfo.setBackground(UiKit.subtleBoxDrawable(ctx, 12));
        tvInfo.setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 10), UiKit.dp(ctx, 12), UiKit.dp(ctx, 10));

        // With no active cheques only a zero count is shown; weighted days and date are not
        // displayed.
        String msgRec = statsRec.count == 0
            ? I18n.tr(ctx, "• چک دریافتنی در جریان: ۰ فقره", "• Active Receivable Cheques: 0", "• شيكات قبض نشطة: ٠", "• Входящих чеков в обороте: 0")
            : I18n.tr(ctx, "• چک‌های دریافتنی (", "• Receivable (", "• شيكات قبض (", "• К получению (") 
                + PersianUtils.fmt(ctx, statsRec.count) + "): " + fmtVal(ctx, statsRec.totalAmount, curr) 
                + "\n   ↳ " + I18n.tr(ctx, "راس سبد: ", "Weighted Maturity: ", "الاستحقاق المرجح: ", "Средний срок: ") 
                + PersianUtils.fmt(ctx, statsRec.weightedDays) + I18n.tr(ctx, " روز  ·  تاریخ راس: ", " days · Date: ", " يوم · ", " дн. · ") 
                + PersianUtils.formatDateForCalendar(ctx, statsRec.rasDateIso, org.calendarType);

        String msgIss = statsIss.count == 0
            ? I18n.tr(ctx, "• چک پرداختنی در جریان: ۰ فقره", "• Active Payable Cheques: 0", "• شيكات دفع نشطة: ٠", "• Исходящих чеков в обороте: 0")
            : I18n.tr(ctx, "• چک‌های پرداختنی (", "• Payable (", "• شيكات دفع (", "• К оплате (") 
                + PersianUtils.fmt(ctx, statsIss.count) + "): " + fmtVal(ctx, statsIss.totalAmount, curr) 
                + "\n   ↳ " + I18n.tr(ctx, "راس سبد: ", "Weighted Maturity: ", "الاستحقاق المرجح: ", "Средний срок: ") 
                + PersianUtils.fmt(ctx, statsIss.weightedDays) + I18n.tr(ctx, " روز  ·  تاریخ راس: ", " days · Date: ", " يوم · ", " дн. · ") 
                + PersianUtils.formatDateForCalendar(ctx, statsIss.rasDateIso, org.calendarType);

        tvInfo.setText(msgRec + "\n\n" + msgIss);
        card.addView(tvInfo);

        Button btnCalc = UiKit.outlineButton(ctx, I18n.tr(ctx, "ماشین‌حساب تنزیل و ارزش روز سبد چک‌ها", "Cheque Present-Value & Discount Calculator", "حاسبة خصم الشيكات والقيمة الحالية", "Калькулятор дисконтирования чеков"), Color.parseColor("#D97706"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, UiKit.dp(ctx, 8), 0, 0);
        btnCalc.setLayoutParams(lp);
        btnCalc.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showRasDiscountCalculatorModal(ctx, db); }
        });
        card.addView(btnCalc);

        return card;
    }

    /**
     * Simple discount calculator. It is prefilled from the received-cheque statistics, recomputes
     * on every edit and saves nothing.
     */
    public static void showRasDiscountCalculatorModal(Activity ctx, LocalAccountingDb db) {
        LocalAccountingDb.OrgProfile org = db.getActiveOrg();
        String cUnit = I18n.currencyUnit(ctx, org.baseCurrency);
        LocalAccountingDb.ChequeRasStats stats = db.computeChequeRasGiri("RECEIVED");

        LinearLayout body = new LinearLayout(ctx); body.setOrientation(LinearLayout.VERTICAL);
        Dialog dlg = AppDialogs.createThemedModal(ctx, I18n.tr(ctx, "ماشین‌حساب راس‌گیری و تنزیل چک", "Ras-Giri & Cheque Discounting", "حاسبة خصم الشيكات", "Дисконтирование портфеля чеков"), org.name + "  ·  " + org.baseCurrency, body);

        // Prefilled with the received cheque total, or 100000000 when that total is not positive.
        EditText etSum = UiKit.moneyInputWithCurrency(ctx, body, I18n.t(ctx, "جمع مبلغ اسمی چک‌ها (" + cUnit + "):", "Nominal Cheque Total (" + cUnit + "):"), "0", org.baseCurrency, stats.totalAmount > 0 ? stats.totalAmount : 100000000);

        body.addView(UiKit.label(ctx, I18n.t(ctx, "فاصله راس زمانی تا امروز (روز):", "Weighted Days to Maturity:")));
        EditText etDays = UiKit.input(ctx, "45", true);
        // The weighted days are used when positive, otherwise 45; the result is at least 1.
        etDays.setText(String.valueOf(Math.max(1, stats.weightedDays > 0 ? stats.weightedDays : 45)));
        body.addView(etDays);

        body.addView(UiKit.label(ctx, I18n.t(ctx, "نرخ کارمزد / تنزیل ماهانه (درصد — مثلاً 3):", "Monthly Discount Rate (%):")));
        EditText etRate = UiKit.input(ctx, "3", true);
        etRate.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etRate.setText("3");
        body.addView(etRate);

        final TextView tvRes = new TextView(ctx);
        tvRes.setTypeface(UiKit.bold(ctx)); tvRes.setTextSize(12f); tvRes.setTextColor(Color.parseColor("#10B981"));
        tvRes.setBackground(UiKit.subtleBoxDrawable(ctx, 12));
        tvRes.setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 10), UiKit.dp(ctx, 12), UiKit.dp(ctx, 10));
        LinearLayout.LayoutParams lr = new LinearLayout.LayoutParams(-1, -2); lr.setMargins(0, UiKit.dp(ctx, 8), 0, UiKit.dp(ctx, 8));
        tvRes.setLayoutParams(lr);
        body.addView(tvRes);

        final Runnable calc = new Runnable() {
            @Override public void run() {
                long base = PersianUtils.parseAmount(etSum.getText().toString());
                // Negative day counts are raised to 0, which gives no discount and today's date.
                int d = Math.max(0, (int) PersianUtils.parseAmount(etDays.getText().toString()));
                // The rate may be fractional, e.g. 2.5 or ۲٫۵.
                double rate = PersianUtils.parseDecimal(etRate.getText().toString());
                // Simple, non-compounding discount: base × monthly rate percent × days / 30.
                // Example: base 100000000, rate 3, 45 days gives 100000000 × 0.03 × 1.5 = 4500000.
                long discount = Math.round(base * (rate / 100.0) * (d / 30.0));
                // Present value is floored at 0 when the discount exceeds the base. Example: rate
                // 3 over 1200 days is 120 percent, giving 0.
                long present = Math.max(0, base - discount);
                // The displayed maturity date is today plus the entered days, shown in the
                // organization's calendar.
                String dueDt = PersianUtils.plusDaysIso(d);
                tvRes.setText(
                    I18n.t(ctx, "• تاریخ راس سبد: ", "• Maturity Date: ") + PersianUtils.formatDateForCalendar(ctx, dueDt, org.calendarType) + "\n" +
                    I18n.t(ctx, "• کسر تنزیل دوره: −", "• Discount Deduction: −") + PersianUtils.fmt(ctx, discount) + " " + cUnit + "\n" +
                    I18n.t(ctx, "• ارزش نقدی روز (خالص دریافتی): ", "• Present Cash Value: ") + PersianUtils.fmt(ctx, present) + " " + cUnit
                );
            }
        };
        // An initial run fills the result before any watcher exists, so the dialog opens with
        // figures shown.
        calc.run();

        // A single watcher shared by all three fields, so any edit recomputes the whole result.
        TextWatcher tw = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { calc.run(); }
        };
        etSum.addTextChangedListener(tw);
        etDays.addTextChangedListener(tw);
        etRate.addTextChangedListener(tw);

        Button btnClose = UiKit.primaryButton(ctx, I18n.t(ctx, "بستن", "Done"), UiKit.primaryAccent(ctx));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dlg.dismiss(); }
        });
        body.addView(btnClose);
        dlg.show();
    }

    // =========================================================================
    // HELPER: VISUAL PROGRESS BAR
    // =========================================================================
    private static FrameLayout progressBarView(Context ctx, int pct, int color) {
        // Draws a horizontal bar as a rounded fill view inside a rounded track, 7dp tall.
        FrameLayout f = new FrameLayout(ctx);
        f.setBackground(UiKit.subtleBoxDrawable(ctx, 6));
        View fill = new View(ctx);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(UiKit.dp(ctx, 6));
        fill.setBackground(gd);
        // The width comes from the screen width minus 76dp rather than a measured parent. The bar
        // assumes it sits in a full-width card with about that much horizontal padding.
        int wPx = ctx.getResources().getDisplayMetrics().widthPixels - UiKit.dp(ctx, 76);
        // pct is clamped to 0 through 100, and the fill is at least 8dp so an empty bar still
        // shows a stub. Example: an 880px track at 50 gives 440px.
        int filled = Math.max(UiKit.dp(ctx, 8), Math.round(wPx * (Math.min(100, Math.max(0, pct)) / 100f)));
        // In right-to-left layouts the fill is anchored right, so progress grows from the start
        // edge of the reading direction.
        f.addView(fill, new FrameLayout.LayoutParams(filled, UiKit.dp(ctx, 7), I18n.isRtl(ctx) ? Gravity.RIGHT : Gravity.LEFT));
        f.setLayoutParams(new LinearLayout.LayoutParams(-1, UiKit.dp(ctx, 7)));
        return f;
    }
}
