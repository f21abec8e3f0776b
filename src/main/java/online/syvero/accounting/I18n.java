/*
 * Resolves the app's display language from a saved preference or the device locale, and picks one
 * of several hard-coded translations for each UI string. It also keeps a table of country presets
 * and a currency registry whose exchange rates to Toman are persisted in shared preferences.
 * Almost every method goes through activeLang, so each tr or t call reads the saved language
 * preference again. Currency conversion multiplies the amount into Toman using the source rate,
 * then divides by the target rate. Rate and base-currency keys are stored with upper-cased codes,
 * so reads and writes agree whatever case callers pass.
 */
package online.syvero.accounting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Localization and currency registry.
 *
 * • Saved language preference → {@link #LANG_FA}, {@link #LANG_EN}, {@link #LANG_AR} or {@link #LANG_RU}.
 * • System default → detects the device OS language automatically.
 * • 15 fiscal currencies (Toman, IRR, USD, USDT, EUR, RUB, AED, TRY, GBP, AMD, GEL, KZT, CNY, Gold 18K, Emami Coin).
 * • Auto-exchange engine — converts amounts between currencies using Toman as the pivot.
 */
public final class I18n {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private I18n() {
    }

    /**
     * A sentinel stored in the preference meaning "follow the device"; activeLang replaces it with
     * detectSystemLanguage's result, so tr and t never receive it.
     */
    public static final String LANG_SYSTEM = "SYSTEM";
    public static final String LANG_FA = "fa";
    public static final String LANG_EN = "en";
    public static final String LANG_AR = "ar";
    public static final String LANG_RU = "ru";

    /** Supported canonical fiscal currency codes. */
    public static final String[] SUPPORTED_CURRENCIES = {
            "TOMAN", "IRR", "USD", "USDT", "EUR", "RUB", "AED", "TRY", "GBP", "AMD", "GEL", "KZT", "CNY", "GOLD18", "EMAMI_COIN"
    };

    // ------------------------------------------------------------------
    // Auto-localization per country calendar (JALALI vs GREGORIAN)
    // ------------------------------------------------------------------
    public static final CountryPreset[] COUNTRY_PRESETS = {
            new CountryPreset("IR", "IRR", "JALALI", 10),
            new CountryPreset("RU", "RUB", "GREGORIAN", 20),
            new CountryPreset("AM", "AMD", "GREGORIAN", 20),
            new CountryPreset("AE", "AED", "GREGORIAN", 5),
            new CountryPreset("TR", "TRY", "GREGORIAN", 20),
            new CountryPreset("DE", "EUR", "GREGORIAN", 19),
            new CountryPreset("INTL", "USD", "GREGORIAN", 0),
    };

    /**
     * An immutable preset. presetForCountry matches code case-insensitively, but the label methods
     * compare it case-sensitively against upper-case literals, so any other code gets the
     * international strings. defaultVatRate is a whole number; the RU, AE, TR and DE entries match
     * the percentages shown in their display names.
     */
    public static final class CountryPreset {
        public final String code;
        public final String defaultCurrency;
        public final String calendarType;
        public final int defaultVatRate;

        public CountryPreset(String code, String defaultCurrency, String calendarType, int defaultVatRate) {
            this.code = code;
            this.defaultCurrency = defaultCurrency;
            this.calendarType = calendarType;
            this.defaultVatRate = defaultVatRate;
        }

        /**
         * The codes are distinct, so the order of checks does not matter. INTL and any
         * unrecognised code both fall through to the final international label.
         */
        public String displayName(Context context) {
            if ("IR".equals(code)) {
                return tr(context,
                        "ایران (تقویم شمسی · سامانه مؤدیان)",
                        "Iran (Jalali · Moadian Tax)",
                        "إيران (شمسي)",
                        "Иран (Джалали)");
            }
            if ("RU".equals(code)) {
                return tr(context,
                        "روسیه (تقویم میلادی · НДС 20%)",
                        "Russia (Gregorian · НДС 20%)",
                        "روسيا (ميلادي)",
                        "Россия (НДС 20% · ИНН)");
            }
            if ("AM".equals(code)) {
                return tr(context,
                        "ارمنستان (تقویم میلادی · درام AMD · VAT 20%)",
                        "Armenia (Gregorian · AMD · VAT 20%)",
                        "أرمينيا (AMD)",
                        "Армения (AMD · НДС 20%)");
            }
            if ("AE".equals(code)) {
                return tr(context,
                        "امارات متحده عربی (میلادی · VAT 5%)",
                        "UAE (Gregorian · FTA VAT 5%)",
                        "الإمارات (ضريبة 5%)",
                        "ОАЭ (VAT 5% · TRN)");
            }
            if ("TR".equals(code)) {
                return tr(context,
                        "ترکیه (تقویم میلادی · KDV 20%)",
                        "Turkey (Gregorian · KDV 20%)",
                        "تركيا (KDV 20%)",
                        "Турция (KDV 20%)");
            }
            if ("DE".equals(code)) {
                return tr(context,
                        "اتحادیه اروپا (میلادی · VAT 19%)",
                        "European Union (EUR · VAT 19%)",
                        "الاتحاد الأوروبي (EUR)",
                        "Евросоюз (EUR · НДС 19%)");
            }
            return tr(context,
                    "بین‌المللی / منطقه آزاد (میلادی · بدون مالیات)",
                    "International / Free Zone (0% VAT)",
                    "دولي / منطقة حرة",
                    "Международная (0% НДС)");
        }

        /**
         * Same dispatch as displayName, but returns compact names for tight layouts; unknown codes
         * also map to the global label.
         */
        public String shortCountryName(Context context) {
            if ("IR".equals(code)) {
                return tr(context, "ایران", "Iran", "إيران", "Иран");
            }
            if ("RU".equals(code)) {
                return tr(context, "روسیه", "Russia", "روسيا", "Россия");
            }
            if ("AM".equals(code)) {
                return tr(context, "ارمنستان", "Armenia", "أرمينيا", "Армения");
            }
            if ("AE".equals(code)) {
                return tr(context, "امارات", "UAE", "الإمارات", "ОАЭ");
            }
            if ("TR".equals(code)) {
                return tr(context, "ترکیه", "Turkey", "تركيا", "Турция");
            }
            if ("DE".equals(code)) {
                return tr(context, "اروپا", "EU", "أوروبا", "ЕС");
            }
            return tr(context, "بین‌الملل", "Global", "دولي", "Междунар.");
        }

        /**
         * Returns the localized caption for the tax-identifier input for this preset's country,
         * with a generic registration-number label as the fallback.
         */
        public String taxIdLabel(Context context) {
            if ("IR".equals(code)) {
                return tr(context,
                        "شناسه اقتصادی / شماره مالیاتی مؤدیان",
                        "Economic / Moadian Tax ID",
                        "الرقم الضريبي",
                        "Налоговый номер (Moadian)");
            }
            if ("RU".equals(code)) {
                return tr(context,
                        "شناسه مالیاتی روسیه (ИНН / КПП)",
                        "Russian Tax ID (ИНН / КПП)",
                        "الرقم الضريبي الروسي",
                        "ИНН / КПП организации");
            }
            if ("AM".equals(code)) {
                return tr(context,
                        "شناسه مالیاتی ارمنستان (ՀՎՀՀ / TIN)",
                        "Armenia Tax ID (TIN / ՀՎՀՀ)",
                        "الرقم الضريبي الأرمني",
                        "УНН Армении (ՀՎՀՀ)");
            }
            if ("AE".equals(code)) {
                return tr(context,
                        "شماره ثبت مالیاتی امارات (TRN)",
                        "UAE Tax Registration No (TRN)",
                        "رقم التسجيل الضريبي TRN",
                        "Налоговый номер ОАЭ (TRN)");
            }
            if ("TR".equals(code)) {
                return tr(context,
                        "شماره مالیاتی ترکیه (VKN)",
                        "Turkish Tax ID (VKN)",
                        "الرقم الضريبي التركي",
                        "Налоговый номер (VKN)");
            }
            if ("DE".equals(code)) {
                return tr(context,
                        "شناسه مالیاتی اروپا (EU VAT ID)",
                        "EU VAT Identification Number",
                        "رقم ضريبة الاتحاد الأوروبي",
                        "Европейский номер НДС");
            }
            return tr(context,
                    "شماره ثبت / شناسه مالیاتی بین‌المللی",
                    "Company Registration / Tax ID",
                    "رقم تسجيل الشركة",
                    "Регистрационный номер");
        }
    }

    /**
     * This is a linear, case-insensitive search. A miss returns the first preset (IR), not INTL.
     * For example, "us" or a null code (equalsIgnoreCase(null) is false) both yield the Iran
     * preset.
     */
    public static CountryPreset presetForCountry(String countryCode) {
        for (CountryPreset preset : COUNTRY_PRESETS) {
            if (preset.code.equalsIgnoreCase(countryCode)) {
                return preset;
            }
        }
        return COUNTRY_PRESETS[0];
    }

    // ------------------------------------------------------------------
    // System language
    // ------------------------------------------------------------------

    public static String getSavedLanguagePref(Context ctx) {
        // When the key has never been written, the default LANG_SYSTEM makes activeLang follow the
        // device language.
        return UiKit.prefs(ctx).getString("app_lang_pref", LANG_SYSTEM);
    }

    public static void setLanguagePref(Context ctx, String lang) {
        // Null is stored as LANG_SYSTEM. Other values are stored unchecked; activeLang returns
        // them as they are, and tr treats an unknown value as Persian.
        UiKit.prefs(ctx).edit().putString("app_lang_pref", lang != null ? lang : LANG_SYSTEM).apply();
    }

    /** Detect the current Android device system language. */
    public static String detectSystemLanguage() {
        // A null context makes the overload below read Resources.getSystem().
        return detectSystemLanguage(null);
    }

    /** Detect the current Android device system language with context when available. */
    public static String detectSystemLanguage(Context context) {
        try {
            // Prefers the app's own resources so an app-level configuration is seen, and falls
            // back to the system resources otherwise.
            Resources res = context != null && context.getResources() != null
                    ? context.getResources()
                    : Resources.getSystem();
            Configuration conf = res.getConfiguration();
            // Takes the first entry of the locale list, and uses the single legacy locale field
            // only when the list is empty.
            Locale loc = !conf.getLocales().isEmpty() ? conf.getLocales().get(0) : conf.locale;
            if (loc != null) {
                // Locale.US keeps the lower-casing independent of the device locale, for example
                // Turkish dotless-i rules.
                String lang = loc.getLanguage().toLowerCase(Locale.US);
                // Prefix mapping: "fa" gives Persian; "kk", "be" and "uk" map to Russian along
                // with "ru". Every other language, including English, yields EN, so the explicit
                // "en" branch and the final return behave the same.
                if (lang.startsWith("fa") || lang.startsWith("pe")) {
                    return LANG_FA;
                }
                if (lang.startsWith("ar")) {
                    return LANG_AR;
                }
                if (lang.startsWith("ru") || lang.startsWith("kk") || lang.startsWith("be") || lang.startsWith("uk")) {
                    return LANG_RU;
                }
                if (lang.startsWith("en")) {
                    return LANG_EN;
                }
                return LANG_EN;
            }
        } catch (Exception ignored) {}
        // Reached only when no locale could be read or an exception was thrown; in those cases the
        // result defaults to Persian.
        return LANG_FA;
    }

    /** Effective language: the saved preference, or the system language when none is set. */
    public static String activeLang(Context ctx) {
        // A null context skips the preference read entirely and yields Persian, the same fallback
        // detectSystemLanguage uses.
        if (ctx == null) {
            return LANG_FA;
        }
        String pref = getSavedLanguagePref(ctx);
        // A null or empty stored value is treated like the SYSTEM sentinel.
        if (LANG_SYSTEM.equals(pref) || pref == null || pref.isEmpty()) {
            return detectSystemLanguage(ctx);
        }
        return pref;
    }

    /** RTL for Persian and Arabic. */
    public static boolean isRtl(Context ctx) {
        String l = activeLang(ctx);
        // Only Persian and Arabic lay out right-to-left; English, Russian and unknown values
        // return false.
        return LANG_FA.equals(l) || LANG_AR.equals(l);
    }

    public static boolean isPersian(Context ctx) {
        return LANG_FA.equals(activeLang(ctx));
    }

    /** Short drawer / badge label, e.g. FA, EN, AR, RU. */
    public static String shortBadge(Context ctx) {
        // Upper-cases the effective code, so "ru" becomes "RU". A non-standard saved value is
        // shown upper-cased as it is.
        return activeLang(ctx).toUpperCase(Locale.US);
    }

    /**
     * Localized string clone selector.
     * • active lang English → English clone.
     * • active lang Arabic → Arabic clone (falls back to FA if missing).
     * • active lang Russian → Russian clone (falls back to EN if missing).
     * • otherwise → Persian clone.
     */
    public static String tr(Context ctx, String fa, String en, String ar, String ru) {
        // Worked cases: active "ar" with an empty ar argument returns fa; active "ru" with a null
        // ru returns en. English returns en even when it is null, and any unknown language returns
        // fa.
        String l = activeLang(ctx);
        if (LANG_EN.equals(l)) {
            return en;
        }
        if (LANG_AR.equals(l)) {
            return ar != null && !ar.isEmpty() ? ar : fa;
        }
        if (LANG_RU.equals(l)) {
            return ru != null && !ru.isEmpty() ? ru : en;
        }
        return fa;
    }

    /**
     * A two-language variant: Russian users get the English text, while Arabic and unknown
     * languages get the Persian text.
     */
    public static String t(Context ctx, String fa, String en) {
        String l = activeLang(ctx);
        if (LANG_EN.equals(l) || LANG_RU.equals(l)) {
            return en;
        }
        return fa;
    }

    // ------------------------------------------------------------------
    // Multi-currency registry (Base Currency + FX rates to Toman)
    // ------------------------------------------------------------------

    private static final String PREF_BASE_CURRENCY = "personal_base_currency";
    /**
     * A rate key is the prefix plus the upper-cased code, for example "fx_toman_USD".
     */
    private static final String PREF_RATE_PREFIX = "fx_toman_";

    public static String getPersonalBaseCurrency(Context ctx) {
        // An empty default marks "never chosen".
        String saved = UiKit.prefs(ctx).getString(PREF_BASE_CURRENCY, "");
        if (saved == null || saved.isEmpty()) {
            // The fallback is derived from the active language each time and is not saved, so it
            // changes with the language until setPersonalBaseCurrency is called. Persian and
            // unknown languages give TOMAN.
            String locale = activeLang(ctx);
            if (LANG_RU.equals(locale)) saved = "RUB";
            else if (LANG_AR.equals(locale)) saved = "AED";
            else if (LANG_EN.equals(locale)) saved = "USD";
            else saved = "TOMAN";
        }
        return saved;
    }

    public static void setPersonalBaseCurrency(Context ctx, String currency) {
        if (currency == null || currency.isEmpty()) {
            return;
        }
        // Null or empty input is ignored. Other input is upper-cased before saving, so "usd" is
        // stored as "USD".
        UiKit.prefs(ctx).edit().putString(PREF_BASE_CURRENCY, currency.toUpperCase(Locale.US)).apply();
    }

    /** Rate expressed as how many Tomans equal 1 unit of the given currency. */
    public static double getRateToToman(Context ctx, String currency) {
        // A null code is treated as Toman itself, at rate 1.
        if (currency == null) {
            return 1d;
        }
        String c = currency.toUpperCase(Locale.US);
        if ("TOMAN".equals(c)) {
            return 1d;
        }
        if ("IRR".equals(c)) {
            // TOMAN and IRR return before any preference lookup, so rates saved for them with
            // setRateToToman are never read here.
            return 0.1d; // 10 Rial = 1 Toman
        }
        SharedPreferences pref = UiKit.prefs(ctx);
        // Each rate is the saved float or a built-in default until setRateToToman writes one. As a
        // float, a rate keeps only about seven significant digits.
        if ("USD".equals(c)) return pref.getFloat(PREF_RATE_PREFIX + "USD", 294050f);
        if ("USDT".equals(c)) return pref.getFloat(PREF_RATE_PREFIX + "USDT", 296200f);
        if ("EUR".equals(c)) return pref.getFloat(PREF_RATE_PREFIX + "EUR", 328040f);
        if ("GBP".equals(c)) return pref.getFloat(PREF_RATE_PREFIX + "GBP", 392600f);
        if ("AED".equals(c)) return pref.getFloat(PREF_RATE_PREFIX + "AED", 80500f);
        if ("TRY".equals(c)) return pref.getFloat(PREF_RATE_PREFIX + "TRY", 5970f);
        if ("RUB".equals(c)) return pref.getFloat(PREF_RATE_PREFIX + "RUB", 3580f);
        
        if ("AMD".equals(c)) return pref.getFloat(PREF_RATE_PREFIX + "AMD", 841f);
        if ("GEL".equals(c)) return pref.getFloat(PREF_RATE_PREFIX + "GEL", 109200f);
        if ("KZT".equals(c)) return pref.getFloat(PREF_RATE_PREFIX + "KZT", 645f);
        if ("CNY".equals(c)) return pref.getFloat(PREF_RATE_PREFIX + "CNY", 41600f);

        if ("GOLD18".equals(c)) {
            // Default rate for 1 gram of 18K gold in Toman
            return pref.getFloat(PREF_RATE_PREFIX + "GOLD18", 24800000f);
        }
        if ("EMAMI_COIN".equals(c)) {
            // Default per-coin rate is derived from the 18K gold gram rate × 8.55.
            float goldRate = pref.getFloat(PREF_RATE_PREFIX + "GOLD18", 24800000f);
            // Until EMAMI_COIN has its own saved rate, its default follows the current GOLD18
            // rate. With the default gold rate, 24,800,000 × 8.55 gives about 212,040,000 Toman
            // per coin. Math.round on a float returns an int, which is widened back to float.
            float derivedRate = Math.round(goldRate * 8.55f);
            return pref.getFloat(PREF_RATE_PREFIX + "EMAMI_COIN", derivedRate);
        }
        // Any other code uses its saved rate, or 1 when none is saved, so it converts one-to-one
        // with Toman.
        return pref.getFloat(PREF_RATE_PREFIX + c, 1f);
    }

    public static void setRateToToman(Context ctx, String currency, float rateToToman) {
        // A null code and zero or negative rates are ignored, so the stored rate is left
        // unchanged.
        if (currency == null || rateToToman <= 0f) {
            return;
        }
        UiKit.prefs(ctx).edit().putFloat(PREF_RATE_PREFIX + currency.toUpperCase(Locale.US), rateToToman).apply();
    }

    /**
     * Auto-exchange engine — converts a raw amount from one currency to another
     * using Toman as the canonical pivot.
     */
    public static long convertCurrency(Context ctx, long amount, String fromCurrency, String toCurrency) {
        // The same code in either case, or a null code on either side, returns the amount
        // unchanged without reading any rates.
        if (fromCurrency == null || toCurrency == null || fromCurrency.equalsIgnoreCase(toCurrency)) {
            return amount;
        }
        // Worked example with default rates: 10 USD to EUR gives 10 × 294,050 = 2,940,500 Toman,
        // and 2,940,500 / 328,040 ≈ 8.96, which rounds to 9. Also, 1,000,000 IRR to TOMAN gives
        // 100,000.
        double tomanValue = amount * getRateToToman(ctx, fromCurrency);
        double targetRate = getRateToToman(ctx, toCurrency);
        // When the target rate is at or below 0.0001, the original amount is returned unconverted
        // rather than divided by a tiny or zero rate.
        if (targetRate <= 0.0001d) {
            return amount;
        }
        // Math.round on a double returns a long and rounds halves upward.
        return Math.round(tomanValue / targetRate);
    }

    /** Localized currency unit label for a currency code (e.g. تومان, ریال, دلار). */
    public static String currencyUnit(Context ctx, String code) {
        // A null code gives an empty label.
        if (code == null) {
            return "";
        }
        // Matching is case-insensitive. An unknown code is returned upper-cased as its own label,
        // so "xyz" gives "XYZ".
        String c = code.toUpperCase(Locale.US);
        if ("IRR".equals(c)) {
            return tr(ctx, "ریال", "IRR", "ريال", "IRR");
        }
        if ("TOMAN".equals(c)) {
            return tr(ctx, "تومان", "Toman", "تومان", "Томан");
        }
        if ("USD".equals(c)) {
            return tr(ctx, "دلار ($)", "USD ($)", "دولار ($)", "USD ($)");
        }
        if ("USDT".equals(c)) {
            return tr(ctx, "تتر (USDT)", "USDT", "تيثر (USDT)", "USDT");
        }
        if ("EUR".equals(c)) {
            return tr(ctx, "یورو (€)", "EUR (€)", "يورو (€)", "EUR (€)");
        }
        if ("RUB".equals(c)) {
            return tr(ctx, "روبل (₽)", "RUB (₽)", "روبل (₽)", "Рубль (₽)");
        }
        if ("AED".equals(c)) {
            return tr(ctx, "درهم امارات", "AED", "درهم إماراتي", "AED");
        }
        if ("TRY".equals(c)) {
            return tr(ctx, "لیر ترکیه (₺)", "TRY (₺)", "ليرة تركية", "TRY (₺)");
        }
        if ("GBP".equals(c)) {
            return tr(ctx, "پوند (£)", "GBP (£)", "جنيه (£)", "GBP (£)");
        }
        if ("AMD".equals(c)) {
            return tr(ctx, "درام ارمنستان (֏)", "AMD (֏)", "درام أرميني", "Драм (֏)");
        }
        if ("GEL".equals(c)) {
            return tr(ctx, "لاری گرجستان (₾)", "GEL (₾)", "لاري جورجي", "Лари (₾)");
        }
        if ("KZT".equals(c)) {
            return tr(ctx, "تنگه قزاقستان", "KZT (₸)", "تينغ", "KZT (₸)");
        }
        if ("CNY".equals(c)) {
            return tr(ctx, "یوان چین (¥)", "CNY (¥)", "يوان صيني", "Юань (¥)");
        }
        if ("GOLD18".equals(c)) {
            return tr(ctx, "گرم طلای ۱۸ عیار", "18K Gold (g)", "ذهب ١٨ (غ)", "Золото 18K (г)");
        }
        if ("EMAMI_COIN".equals(c)) {
            return tr(ctx, "تمام سکه امامی", "Emami Gold Coin", "عملة ذهبية", "Золотая монета");
        }
        return c;
    }

    /** Short label for spinners / selection lists: code + localized unit title. */
    public static String currencyPickerLabel(Context ctx, String code) {
        // The code is shown exactly as passed, while the unit lookup upper-cases it. A null code
        // produces "null" followed by the separator and an empty unit.
        String unit = currencyUnit(ctx, code);
        return code + "  —  " + unit;
    }
}
