/*
 * Turns bank notifications into ParsedBankTx records, either from deep-link query parameters or
 * from free SMS text in Persian, Russian or English. parseText first normalizes digits and
 * separators. It then settles direction, bank, currency and amount in turn, and only marks a
 * record valid once a positive amount is found, after which it fills in category, hashtag and
 * note. extractPrimaryAmount relies on parseCleanLong for every number it matches. detectBankName
 * and inferCategory are pure keyword cascades in which the first match wins. No state is shared
 * between calls; each call builds a fresh record.
 */
package online.syvero.accounting;

import android.net.Uri;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BankSmsParser {
    private BankSmsParser() {}

    /**
     * Mutable result holder; fields left unset stay at Java defaults (false, 0, null), so callers
     * must check valid before trusting the rest.
     */
    public static final class ParsedBankTx {
        /**
         * True only after a positive amount was found; every other return leaves it false.
         */
        public boolean valid;
        public long amount;
        public boolean isIncome;
        public String category;
        public String projectTag;
        public String note;
        public String detectedBank;
        /**
         * Upper-case code such as TOMAN, IRR or USD; the deep-link path may carry any
         * caller-supplied value.
         */
        public String currency;
    }

    /**
     * Parses transaction parameters passed as query parameters of a deep link URI.
     * Returns null when the URI is missing or has no positive amount.
     */
    public static ParsedBankTx parseDeepLink(Uri uri) {
        // A missing URI or a missing, blank or non-positive amount yields null, unlike parseText,
        // which returns an invalid record.
        if (uri == null) return null;
        ParsedBankTx tx = new ParsedBankTx();
        String kind = uri.getQueryParameter("kind");
        String amountStr = uri.getQueryParameter("amount");
        if (amountStr == null || amountStr.trim().isEmpty()) return null;
        
        long amt = PersianUtils.parseAmount(amountStr);
        if (amt <= 0) return null;
        
        tx.valid = true;
        // Any kind other than the three income words, including a missing kind, is treated as an
        // expense.
        tx.isIncome = "INCOME".equalsIgnoreCase(kind) || "IN".equalsIgnoreCase(kind) || "DEPOSIT".equalsIgnoreCase(kind);
        tx.amount = amt;
        
        String currencyStr = uri.getQueryParameter("currency");
        // The value is upper-cased with Locale.US so codes stay stable under locales with special
        // casing rules.
        tx.currency = (currencyStr != null && !currencyStr.isEmpty()) ? currencyStr.trim().toUpperCase(Locale.US) : "TOMAN";
        
        tx.detectedBank = uri.getQueryParameter("wallet") != null ? uri.getQueryParameter("wallet") : "وزین‌بانک (Syvero Bank)";
        tx.category = uri.getQueryParameter("category") != null ? uri.getQueryParameter("category") : (tx.isIncome ? "واریزی وزین‌بانک" : "پرداخت ارزی وزین‌بانک");
        tx.projectTag = uri.getQueryParameter("tag") != null ? uri.getQueryParameter("tag") : "";
        tx.note = uri.getQueryParameter("note") != null ? uri.getQueryParameter("note") : "ثبت خودکار از پل وزین‌بانک";
        return tx;
    }

    /**
     * Keyword- and regex-based parser for bank SMS texts in Persian, Russian and English,
     * detecting direction, bank, currency, amount, category and hashtag.
     */
    public static ParsedBankTx parseText(String raw) {
        ParsedBankTx tx = new ParsedBankTx();
        // Inputs shorter than 4 characters after trimming return an invalid record with every
        // string field still null.
        if (raw == null || raw.trim().length() < 4) return tx;

        // Digits are passed through toEnDigits, and the Arabic thousands separator and comma
        // become an ASCII comma, so the amount regexes, which only know 0-9 and ',', can match
        // localized numbers.
        String t = PersianUtils.toEnDigits(raw)
                .replace('٬', ',')
                .replace('،', ',')
                .trim();

        String lower = t.toLowerCase(Locale.US);

        // 1. Detect Type (Income/Expense) with Soft Fallbacks
        boolean hardDeposit = t.contains("واریز") || t.contains("افزایش") || t.contains("بستانکار")
                || t.contains("انتقال به حساب شما") || t.contains("سود سپرده")
                || lower.contains("зачислен") || lower.contains("пополнен")
                || lower.contains("входящ") || lower.contains("credited")
                || lower.contains("received") || lower.contains("deposit")
                || t.contains("+");

        boolean hardExpense = t.contains("برداشت") || t.contains("کاهش") || t.contains("خرید")
                || t.contains("پرداخت") || t.contains("انتقال وجه") || t.contains("بدهکار")
                || t.contains("کارمزد") || t.contains("پایا") || t.contains("ساتنا")
                || t.contains("پل")
                || lower.contains("покупк") || lower.contains("списан") || lower.contains("оплат")
                || lower.contains("перевод") || lower.contains("debited") || lower.contains("purchase")
                || lower.contains("sent");

        // A message that hits both keyword lists, or neither, falls to the fallback below; for
        // example, a text containing both a deposit word and a purchase word is decided there.
        if (hardDeposit && !hardExpense) {
            tx.isIncome = true;
        } else if (hardExpense && !hardDeposit) {
            tx.isIncome = false;
        } else {
            // Default fallback based on prefix keywords; a Russian incoming transfer ("входящий
            // перевод") hits both lists and is income.
            if (t.contains("واریز به") && t.contains("برداشت از")) {
                tx.isIncome = false;
            } else if (t.startsWith("واریز") || lower.contains("зачисление") || lower.contains("входящ")) {
                tx.isIncome = true;
            } else {
                tx.isIncome = false;
            }
        }

        // 2. Detect bank name
        tx.detectedBank = detectBankName(t, lower);

        // 3. Detect currency
        if (lower.contains("usdt") || t.contains("تتر")) {
            tx.currency = "USDT";
        } else if (t.contains("₽") || lower.contains("rub") || lower.contains("руб") || t.contains("روبل")) {
            tx.currency = "RUB";
        } else if (t.contains("֏") || lower.contains("amd") || t.contains("درام")) {
            tx.currency = "AMD";
        } else if (t.contains("€") || lower.contains("eur") || t.contains("یورو")) {
            tx.currency = "EUR";
        } else if (t.contains("$") || lower.contains("usd") || t.contains("دلار")) {
            tx.currency = "USD";
        } else if (lower.contains("aed") || t.contains("درهم")) {
            tx.currency = "AED";
        } else if (t.contains("₺") || lower.contains("try") || t.contains("لیر")) {
            tx.currency = "TRY";
        } else if (t.contains("تومان") || lower.contains("toman") || lower.contains("tmn")) {
            tx.currency = "TOMAN";
        } else if (t.contains("ریال") || t.contains("ريال") || lower.contains("irr") || lower.contains("rial")) {
            tx.currency = "IRR";
        } else {
            tx.currency = "IRR";
        }

        // 4. Detect amount (must be > 0)
        long amt = extractPrimaryAmount(t);
        // Without an amount the record is returned invalid, although direction, bank and currency
        // are already filled in; category, tag and note stay null.
        if (amt <= 0) {
            return tx;
        }
        tx.amount = amt;
        tx.valid = true;

        // 5. Infer category from keywords
        tx.category = inferCategory(t, lower, tx.isIncome);

        // 6. Use the first hashtag as project tag
        Matcher hm = Pattern.compile("#([\\p{L}\\p{N}_\\-]+)").matcher(t);
        tx.projectTag = hm.find() ? hm.group(1) : "";

        // The note collapses all whitespace runs to single spaces and cuts to 90 characters plus
        // an ellipsis, prefixed with the bank name and " · " when a bank was detected.
        String cleaned = t.replaceAll("\\s+", " ");
        if (cleaned.length() > 90) {
            cleaned = cleaned.substring(0, 90) + "…";
        }
        tx.note = (tx.detectedBank.isEmpty() ? "" : tx.detectedBank + " · ") + cleaned;

        return tx;
    }

    /**
     * Keyword-anchored patterns are tried in order. Each contributes only its first match, and a
     * match that parses to 0 moves on to the next pattern. Pattern 1 takes Persian action words
     * before the number, pattern 2 takes a number before a currency word, and patterns 3 and 4 do
     * the same for Russian words and currency symbols. The flags make the Cyrillic keywords
     * case-insensitive.
     */
    private static long extractPrimaryAmount(String t) {
        String[] patterns = {
                "(?:مبلغ|واریز|برداشت|خرید|انتقال)\\s*[:\\-]?\\s*([0-9][0-9,]{1,18})",
                "([0-9][0-9,]{2,18})\\s*(?:ریال|ريال|تومان|روبل|دلار|یورو|تتر|درام)",
                "(?:покупка|списание|зачисление|перевод|сумма|оплата)\\s*[:\\-]?\\s*([0-9][0-9\\s.,]{0,15})",
                "([0-9][0-9\\s.,]{0,15})\\s*(?:₽|rub|руб|usd|\\$|€|eur|amd|֏|usdt)"
        };
        for (String pat : patterns) {
            Matcher m = Pattern.compile(pat, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(t);
            if (m.find()) {
                long v = parseCleanLong(m.group(1));
                if (v > 0) return v;
            }
        }
        // Fallback: first plausible number on a line that is not a balance line,
        // skipping values that look like years unless a foreign currency is shown
        String[] lines = t.split("[\\r\\n]+");
        for (String line : lines) {
            String l = line.trim();
            String lLower = l.toLowerCase(Locale.US);
            // Balance lines are skipped so the remaining balance is never mistaken for the
            // transaction amount.
            if (l.contains("مانده") || l.contains("موجودی")
                    || lLower.contains("баланс") || lLower.contains("доступно")
                    || lLower.contains("balance")) continue;
            // The regex accepts comma-grouped numbers like 1,500,000 or plain runs of 4 to 15
            // digits. The lookarounds reject numbers touching '/' or '-', so parts of dates like
            // 1402/05/12 are not taken.
            Matcher mm = Pattern.compile("(?<![0-9/\\-])([0-9]{1,3}(?:,[0-9]{3})+|[0-9]{4,15})(?![0-9/\\-])").matcher(l);
            while (mm.find()) {
                long v = parseCleanLong(mm.group(1));
                // Values from 1390 to 2035 look like years and are skipped unless the line shows
                // $, € or USDT. For example, 1402 on a plain line is passed over, while 1500 next
                // to a dollar sign is returned.
                if (v < 1390 || v > 2035 || l.contains("$") || l.contains("€") || l.contains("USDT")) {
                    if (v > 0) return v;
                }
            }
        }
        return 0;
    }

    /**
     * A trailing comma with one or two digits is a decimal comma and is dropped with its digits,
     * so "1 250,50" becomes 1250. Spaces and the remaining commas are then stripped and everything
     * from the first dot on is dropped, so "12,500.75" becomes 12500. A leading dot or a value too large for long throws inside
     * parseLong and returns 0, which callers treat as no amount.
     */
    private static long parseCleanLong(String s) {
        if (s == null) return 0;
        s = s.trim().replaceAll(",[0-9]{1,2}$", "").replace(" ", "").replace(",", "");
        int dot = s.indexOf('.');
        if (dot > 0) s = s.substring(0, dot);
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Checks are plain substring tests in a fixed order, so a text naming several banks gets the
     * first one listed. An empty string means no bank was recognized, and parseText then omits the
     * note prefix.
     */
    private static String detectBankName(String t, String lower) {
        // Iranian Banks / Apps
        if (t.contains("وزین") || lower.contains("syvero")) return "وزین‌بانک";
        if (t.contains("بلو") || lower.contains("blu")) return "بلوبانک";
        if (t.contains("ملت") || lower.contains("mellat")) return "بانک ملت";
        if (t.contains("سامان") || lower.contains("saman")) return "بانک سامان";
        if (t.contains("پاسارگاد") || t.contains("ویپاد") || lower.contains("wepod")) return "پاسارگاد / ویپاد";
        if (t.contains("ملی") || lower.contains("melli") || lower.contains("bam")) return "بانک ملی";
        if (t.contains("تجارت")) return "بانک تجارت";
        if (t.contains("صادرات")) return "بانک صادرات";
        if (t.contains("رسالت")) return "بانک رسالت";

        // Russian / Armenian Banks & Wallets
        if (lower.contains("сбер") || lower.contains("sber")) return "SberBank";
        if (lower.contains("т-банк") || lower.contains("тинькофф") || lower.contains("tbank") || lower.contains("t-bank")) return "T-Bank";
        if (lower.contains("альфа") || lower.contains("alfa")) return "Alfa-Bank";
        if (lower.contains("idram") || t.contains("ایدرام")) return "Idram";

        return "";
    }

    /**
     * Category is chosen from the direction already decided. Income splits into salary, interest
     * and a generic deposit label. Expenses are tested in this order: transport, food and
     * shopping, housing and bills, loans, then foreign subscriptions, falling back to a generic
     * card-payment label.
     */
    private static String inferCategory(String t, String lower, boolean isIncome) {
        if (isIncome) {
            if (t.contains("حقوق") || lower.contains("зарплат") || lower.contains("salary")) return "حقوق و دستمزد شخصی";
            if (t.contains("سود") || lower.contains("процент")) return "سود بانکی و سرمایه‌گذاری";
            return "درآمد و واریزی بانکی";
        } else {
            // Expense grouping based on localized keywords
            if (t.contains("اسنپ") || t.contains("تپسی") || t.contains("بنزین")
                    || lower.contains("яндекс") || lower.contains("такси") || lower.contains("метро"))
                return "حمل‌ونقل و خودرو";
            if (t.contains("رستوران") || t.contains("کافه") || t.contains("سوپرمارکت")
                    || t.contains("افق کوروش") || t.contains("دیجی") || lower.contains("магнит")
                    || lower.contains("пятерочк") || lower.contains("вкусвилл") || lower.contains("ozon"))
                return "خوراک و خرید روزمره";
            if (t.contains("قبض") || t.contains("اجاره") || t.contains("شارژ") || t.contains("اینترنت")
                    || t.contains("همراه اول") || t.contains("ایرانسل"))
                return "مسکن، اینترنت و قبوض";
            if (t.contains("قسط") || t.contains("وام") || lower.contains("кредит"))
                return "اقساط و تسهیلات بانکی";
            if (lower.contains("chatgpt") || lower.contains("claude") || lower.contains("hetzner") || lower.contains("telegram") || t.contains("سرور"))
                return "اشتراک ارزی و هوش مصنوعی";
            return "خرید کارتی و پرداخت بانکی";
        }
    }
}
