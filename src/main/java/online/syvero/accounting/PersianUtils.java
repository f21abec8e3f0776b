/*
 * Stateless static helpers shared by the accounting screens: digit conversion, money parsing and
 * formatting, Gregorian↔Jalali conversion and display, date picker dialogs, Persian
 * number-to-words, and localized labels and colors for account types, posting kinds and cheque
 * statuses. Most display methods ask I18n whether the interface is Persian and choose Persian
 * digits and Jalali dates if so; several treat a null Context as Persian. Dates are kept as
 * Gregorian ISO yyyy-MM-dd strings and turned into Jalali only for display, and both pickers hand
 * an ISO string back to their listener. attachMoneyFormatter chains parseAmount, fmt and
 * numberToWords into a live EditText formatter.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * PersianUtils — تبدیل ارقام فارسی/انگلیسی، قالب پول، تاریخ شمسی،
 * تقویم شمسی، تبدیل عدد به حروف، رنگ/برچسب‌های فارسی و وضعیت چک.
 */
public final class PersianUtils {

    /**
     * Private constructor: the class holds only static helpers and is never instantiated.
     */
    private PersianUtils() {}

    // ======= ارقام =======
    private static final char[] FA_DIGITS = {'۰','۱','۲','۳','۴','۵','۶','۷','۸','۹'};

    /**
     * Maps ASCII digits and Arabic-Indic digits to the Persian digits in FA_DIGITS by their offset
     * from each range's zero; every other character, including commas, slashes and hyphens, is
     * copied unchanged, so "2026-03" becomes "۲۰۲۶-۰۳". Null and empty input both yield an empty
     * string.
     */
    public static String toFaDigits(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') b.append(FA_DIGITS[c - '0']);
            else if (c >= '٠' && c <= '٩') b.append(FA_DIGITS[c - '٠']);
            else b.append(c);
        }
        return b.toString();
    }

    /** Persian interface gets Persian digits; any other language gets Western digits. */
    public static String localizeDigits(Context ctx, String s) {
        if (s == null) return "";
        // Unlike fmt and fmtCompact, a null Context here falls through to Western digits rather
        // than Persian ones.
        if (ctx != null && I18n.isPersian(ctx)) return toFaDigits(s);
        return toEnDigits(s);
    }


    /**
     * Inverse of toFaDigits: Persian and Arabic-Indic digits are shifted back to ASCII, so the
     * parsers below can call Integer.parseInt or Long.parseLong on text written in any of the
     * three digit sets.
     */
    public static String toEnDigits(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '۰' && c <= '۹') b.append((char) ('0' + (c - '۰')));
            else if (c >= '٠' && c <= '٩') b.append((char) ('0' + (c - '٠')));
            else b.append(c);
        }
        return b.toString();
    }

    /** رشتهٔ ارقام (فارسی/انگلیسی، با کاما/فاصله) را به عدد صحیح تبدیل می‌کند. */
    public static long parseAmount(String s) {
        if (s == null) return 0L;
        // After digits are normalised, every non-digit is dropped, so "۱۲,۵۰۰ ریال" becomes
        // "12500"; a minus sign is dropped as well, so the result is never negative.
        String en = toEnDigits(s).replaceAll("[^0-9]", "");
        if (en.isEmpty()) return 0L;
        // A digit string too long for a long makes parseLong throw, and that is reported as 0, the
        // same as text with no digits.
        try { return Long.parseLong(en); } catch (Exception e) { return 0L; }
    }

    /**
     * A decimal in Persian or English digits with '.' or '٫' as its point, e.g. "۲٫۵" gives 2.5;
     * text that is not a number gives 0.
     */
    public static double parseDecimal(String s) {
        try { return Double.parseDouble(toEnDigits(s).replace('٫', '.').trim()); } catch (Exception e) { return 0; }
    }

    /** نمایش کامل قیمت با ارقام فارسی، علامت «−» برای قیمت‌های منفی. */
    public static String fmtFa(long v) {
        boolean neg = v < 0;
        // The absolute value is grouped with Locale.US, so the separators are always commas, and
        // then the digits are converted; -12500 gives "−۱۲,۵۰۰" with the Unicode minus sign rather
        // than a hyphen.
        String num = NumberFormat.getInstance(Locale.US).format(Math.abs(v));
        return (neg ? "−" : "") + toFaDigits(num);
    }

    /** نمایش کامل قیمت با ارقام لوکال و علامت «−» برای قیمت‌های منفی. */
    public static String fmt(Context ctx, long v) {
        boolean neg = v < 0;
        String num = NumberFormat.getInstance(Locale.US).format(Math.abs(v));
        // A null Context counts as Persian here, which matches fmtFa.
        num = ctx == null || I18n.isPersian(ctx) ? toFaDigits(num) : num;
        return (neg ? "−" : "") + num;
    }

    /** نمایش فشرده (هزار / میلیون ...). */
    public static String fmtCompactFa(long v) {
        // Passes a null Context, which fmtCompact treats as Persian, so the output always uses
        // Persian digits and words.
        return fmtCompact(null, v);
    }

    /** Compact amount form that follows the active locale instead of assuming Persian numerals/words. */
    public static String fmtCompact(Context ctx, long v) {
        boolean fa = ctx == null || I18n.isPersian(ctx);
        long abs = Math.abs(v);
        String sign = v < 0 ? "−" : "";
        if (abs >= 1_000_000_000L) {
            double x = abs / 1e9;
            // Whole multiples print with no decimal and other values with one rounded decimal:
            // 2,000,000,000 gives "2B" and 1,500,000,000 gives "1.5B" or "۱.۵ میلیارد".
            String s = String.format(Locale.US, x == (long) x ? "%.0f" : "%.1f", x);
            return sign + (fa ? toFaDigits(s) + " میلیارد" : s + "B");
        }
        if (abs >= 1_000_000L) {
            double x = abs / 1e6;
            String s = String.format(Locale.US, x == (long) x ? "%.0f" : "%.1f", x);
            return sign + (fa ? toFaDigits(s) + " میلیون" : s + "M");
        }
        // The thousands band uses integer division, so the remainder is truncated rather than
        // rounded: 1,999 shows as "1K", while 999 falls through to the full number below.
        if (abs >= 1_000L) {
            long x = abs / 1000;
            String s = String.valueOf(x);
            return sign + (fa ? toFaDigits(s) + " هزار" : s + "K");
        }
        return sign + (fa ? toFaDigits(String.valueOf(abs)) : String.valueOf(abs));
    }

    // ======= تاریخ =======
    /** تاریخ امروز میلادی ISO (yyyy-MM-dd). */
    public static String todayIso() {
        // SimpleDateFormat uses the device's default time zone, so this is the local calendar
        // date, in the same yyyy-MM-dd form that the other helpers parse.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String plusDaysIso(int days) {
        // Shifts the current instant by whole 24-hour blocks of milliseconds; the long literal
        // makes the multiplication long, so large day counts don't overflow int arithmetic.
        long t = System.currentTimeMillis() + days * 86400000L;
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(t));
    }

    // ======= تبدیل تاریخ میلادی ↔ شمسی =======
    /** میلادی → شمسی، خروجی {jy, jm, jd}. */
    public static int[] gregorianToJalali(int gy, int gm, int gd) {
        // gdm holds the day count before each month of a common year; gy2 moves to the next year
        // once the date is past February, so the leap-year terms also count the current year's
        // leap day.
        int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = (gm > 2) ? gy + 1 : gy;
        int gDays = 355666 + 365 * gy + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400) + gd + gdm[gm - 1];
        // Worked example for 2026-03-08: gDays comes to 1095715; 90 blocks of 12053 set jy to 1375
        // and leave 10945; 7 blocks of 1461 add 28 (jy 1403, rest 718); the single-year step adds
        // 1 (jy 1404, rest 352).
        int jy = -1595 + 33 * (gDays / 12053); gDays %= 12053;
        jy += 4 * (gDays / 1461); gDays %= 1461;
        if (gDays > 365) { jy += ((gDays - 1) / 365); gDays = (gDays - 1) % 365; }
        int jm, jd;
        // The remainder is a zero-based day of the Jalali year; the first six months have 31 days
        // (186 in total) and later months 30. So 352 maps to month 7 + 166/30 = 12 and day 1 +
        // 166%30 = 17, which gives 1404/12/17.
        if (gDays < 186) { jm = 1 + (gDays / 31); jd = 1 + (gDays % 31); }
        else { jm = 7 + ((gDays - 186) / 30); jd = 1 + ((gDays - 186) % 30); }
        return new int[]{jy, jm, jd};
    }

    /** شمسی → میلادی، خروجی {gy, gm, gd}. */
    public static int[] jalaliToGregorian(int jy, int jm, int jd) {
        // jDays is a day count built from the Jalali date, using the same 31-day and then 30-day
        // month lengths, and is then split into 400-, 100-, 4- and 1-year Gregorian blocks; for
        // 1404/12/17 it is 740048, which yields year 2026 with gRem 66.
        int jy2 = jy + 1595;
        int jDays = -355668 + 365 * jy2 + 8 * (jy2 / 33) + (jy2 % 33 + 3) / 4 + jd + (jm < 7 ? (jm - 1) * 31 : (jm - 7) * 30 + 186);
        int gRem = jDays;
        int gy2 = 400 * (gRem / 146097); gRem %= 146097;
        if (gRem > 36524) { gy2 += 100 * ((gRem - 1) / 36524); gRem = (gRem - 1) % 36524;
            if (gRem >= 365) gRem++; }
        gy2 += 4 * (gRem / 1461); gRem %= 1461;
        if (gRem > 365) { gy2 += ((gRem - 1) / 365); gRem = (gRem - 1) % 365; }
        int gd = gRem + 1;
        // The Gregorian leap rule is applied to the year just found, so February's entry in mdays
        // fits the target year.
        int feb = ((gy2 % 4 == 0 && gy2 % 100 != 0) || (gy2 % 400 == 0)) ? 29 : 28;
        int[] mdays = {0, 31, feb, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int gm = 0;
        // mdays[0] is 0, so gm always ends at 1 or more; month lengths are subtracted until gd
        // fits, for example 67 - 31 - 28 = 8, which gives March 8.
        while (gm < 13 && gd > mdays[gm]) { gd -= mdays[gm]; gm++; }
        return new int[]{gy2, gm, gd};
    }

    // ======= قالب تاریخ =======
    /** تاریخ ISO (میلادی) بر اساس تقویم انتخاب‌شده: برای تقویم میلادی، یا زبان غیرفارسی بدون تقویم شمسی،
     *  تاریخ میلادی با ارقام لاتین؛ در غیر این صورت همان formatDate. */
    public static String formatDateForCalendar(Context ctx, String iso, String calendar) {
        // The Gregorian form, which is the first ten ISO characters with Western digits, is used
        // when the setting is GREGORIAN, or when the interface isn't Persian and the setting isn't
        // JALALI. Otherwise formatDate decides, and it gives Jalali for a Persian interface or a
        // null Context.
        if ("GREGORIAN".equalsIgnoreCase(calendar) || (ctx != null && !I18n.isPersian(ctx) && !"JALALI".equalsIgnoreCase(calendar))) return iso != null && iso.length() >= 10 ? toEnDigits(iso.substring(0, 10)) : (iso != null ? iso : "");
        return formatDate(ctx, iso);
    }

    public static String formatDate(Context ctx, String iso) {
        // A non-Persian interface sees the stored Gregorian date as it is; a Persian interface or
        // a null Context gets the Jalali yyyy/MM/dd form from isoToJalali.
        if (ctx != null && !I18n.isPersian(ctx)) {
            return iso != null && iso.length() >= 10 ? toEnDigits(iso.substring(0, 10)) : (iso != null ? iso : "");
        }
        return isoToJalali(iso);
    }


    /** Date with month name — e.g. "18 مرداد 1404" in Persian digits, or "Mar 8, 2026" (English). */
    public static String formatDateVerbose(Context ctx, String iso) {
        if (ctx != null && !I18n.isPersian(ctx)) {
            try {
                // Null or short input makes trim or substring throw, and the catch leads to the
                // raw text with Western digits; valid input such as 2026-03-08 gives "Mar 8,
                // 2026".
                String[] p = toEnDigits(iso.trim()).substring(0, 10).split("[-/]");
                int y = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), d = Integer.parseInt(p[2]);
                if (m >= 1 && m <= 12) return String.format(Locale.US, "%s %d, %d", GREG_MONTHS_EN[m - 1], d, y);
            } catch (Exception ignored) {}
            return toEnDigits(iso != null ? iso : "");
        }
        return isoToJalaliVerbose(iso);
    }

    public static String isoToJalali(String iso) {
        // Strings shorter than yyyy-MM-dd only have their digits converted and are never parsed.
        if (iso == null || iso.length() < 10) return toFaDigits(iso == null ? "" : iso);
        try {
            String[] p = toEnDigits(iso.trim()).substring(0, 10).split("[-/]");
            if (p.length != 3) return toFaDigits(iso);
            int y = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), d = Integer.parseInt(p[2]);
            int jy, jm, jd;
            // A year below 1600 is taken to be Jalali already and passed through unchanged, so
            // both 1404/12/17 and 2026-03-08 display as ۱۴۰۴/۱۲/۱۷.
            if (y < 1600) { jy = y; jm = m; jd = d; }
            else { int[] j = gregorianToJalali(y, m, d); jy = j[0]; jm = j[1]; jd = j[2]; }
            return toFaDigits(String.format(Locale.US, "%04d/%02d/%02d", jy, jm, jd));
        } catch (Exception e) { return toFaDigits(iso); }
    }


    public static String isoToJalaliVerbose(String iso) {
        if (iso == null || iso.length() < 10) return toFaDigits(iso == null ? "" : iso);
        try {
            String[] p = toEnDigits(iso.trim()).substring(0, 10).split("[-/]");
            if (p.length != 3) return toFaDigits(iso);
            int y = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), d = Integer.parseInt(p[2]);
            int jy, jm, jd;
            if (y < 1600) { jy = y; jm = m; jd = d; }
            else { int[] j = gregorianToJalali(y, m, d); jy = j[0]; jm = j[1]; jd = j[2]; }
            // An out-of-range month leaves the name empty instead of throwing; 2026-03-08 gives
            // "۱۷ اسفند ۱۴۰۴", in day, month name, year order.
            String mon = (jm >= 1 && jm <= 12) ? JALALI_MONTHS[jm - 1] : "";
            return toFaDigits(jd + " " + mon + " " + jy);
        } catch (Exception e) { return toFaDigits(iso); }
    }


    public static String jalaliToIso(int jy, int jm, int jd) {
        int[] g = jalaliToGregorian(jy, jm, jd);
        // Zero-padded Locale.US formatting keeps the result in the same ASCII yyyy-MM-dd form that
        // todayIso produces, whatever the device locale.
        return String.format(Locale.US, "%04d-%02d-%02d", g[0], g[1], g[2]);
    }

    /** iso → [jy, jm, jd]؛ در صورت خطا، تاریخ امروز. */
    public static int[] parseIsoToJalaliParts(String iso) {
        try {
            // Null, short or non-numeric input throws in substring, array indexing or parseInt,
            // and the catch then returns today's Jalali date, so callers always get three parts.
            String[] p = toEnDigits(iso == null ? "" : iso.trim()).substring(0, 10).split("[-/]");
            int y = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), d = Integer.parseInt(p[2]);
            // Same below-1600 rule as isoToJalali: such values are returned unchanged as Jalali
            // parts.
            if (y < 1600) return new int[]{y, m, d};
            return gregorianToJalali(y, m, d);
        } catch (Exception e) {
            Calendar c = Calendar.getInstance();
            // Calendar.MONTH is zero-based, hence the +1 before conversion.
            return gregorianToJalali(c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Indexed by Jalali month minus one, both for verbose dates and as the month spinner's items,
     * so spinner position plus one is the month number.
     */
    public static final String[] JALALI_MONTHS = {
            "فروردین","اردیبهشت","خرداد","تیر","مرداد","شهریور","مهر","آبان","آذر","دی","بهمن","اسفند"};
    /** English (Gregorian) month names, index 0-11 for Jan-Dec. */
    public static final String[] GREG_MONTHS_EN = {
            "Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

    /** نتیجهٔ دیالوگ انتخاب تاریخ: تاریخ ISO میلادی و متن نمایشی. */
    public interface DatePickedListener { void onDatePicked(String iso, String display); }

    /**
     * دیالوگ انتخاب تاریخ هوشمند بر اساس تقویم انتخابی کاربر:
     * شمسی: متن نمایشی مثل «18 مرداد 1404» | میلادی: متن نمایشی همان ISO مثل 2026-03-08
     */
    public static void showSmartDatePicker(Activity act, String dateIso, String calendar, final DatePickedListener l) {
        // Jalali unless Gregorian is chosen explicitly; for a non-Persian interface only when Jalali is chosen.
        boolean jalali = (!"GREGORIAN".equalsIgnoreCase(calendar)
                && (I18n.isPersian(act) || "JALALI".equalsIgnoreCase(calendar)));
        if (jalali) {
            showJalaliDatePicker(act, dateIso, l);
        } else {
            // If the starting ISO date is null or can't be parsed, the fields start at 2026-01-01;
            // parts parsed before a failure keep their values.
            int y=2026,m=1,d=1; try{String[]p=toEnDigits(dateIso.trim()).substring(0,10).split("[-/]");y=Integer.parseInt(p[0]);m=Integer.parseInt(p[1]);d=Integer.parseInt(p[2]);}catch(Exception ignored){}
            LinearLayout w=new LinearLayout(act); w.setOrientation(LinearLayout.VERTICAL); int pad=UiKit.dp(act,18); w.setPadding(pad,UiKit.dp(act,12),pad,UiKit.dp(act,8));
            LinearLayout row=new LinearLayout(act); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER);
            // The year list spans five years either side of the starting year, so index 5 is that
            // year and a pick is read back as cY - 5 + position.
            final String[] days=new String[31]; for(int i=0;i<31;i++)days[i]=String.format(Locale.US,"%02d",i+1); final int cY=y; final String[]yrs=new String[11]; for(int i=0;i<11;i++)yrs[i]=String.valueOf(cY-5+i);
            final Spinner dSp=new Spinner(act); dSp.setAdapter(new ArrayAdapter<>(act,android.R.layout.simple_spinner_dropdown_item,days)); dSp.setSelection(Math.max(0,Math.min(30,d-1)));
            final Spinner mSp=new Spinner(act); mSp.setAdapter(new ArrayAdapter<>(act,android.R.layout.simple_spinner_dropdown_item,GREG_MONTHS_EN)); mSp.setSelection(Math.max(0,Math.min(11,m-1)));
            final Spinner ySp=new Spinner(act); ySp.setAdapter(new ArrayAdapter<>(act,android.R.layout.simple_spinner_dropdown_item,yrs)); ySp.setSelection(5);
            // One weighted LayoutParams gives the three spinners equal widths; this picker orders
            // them year, month, day.
            LinearLayout.LayoutParams spLP=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f); row.addView(ySp,spLP); row.addView(mSp,spLP); row.addView(dSp,spLP); w.addView(row);
            // The Gregorian picker passes the ISO string both as the stored value and as the
            // display text; Today reports todayIso in the same way.
            new AlertDialog.Builder(act).setTitle(I18n.tr(act,"انتخاب تاریخ میلادی","Select Date (Gregorian)","اختيار التاريخ الميلادي","Выбор даты")).setView(w)
                    .setPositiveButton(I18n.tr(act,"تایید","Confirm","تأكيد","ОК"),(dd,i)->{int yr=cY-5+ySp.getSelectedItemPosition(),ms=mSp.getSelectedItemPosition(),mm=ms+1,dd2=Math.min(new java.util.GregorianCalendar(yr,ms,1).getActualMaximum(Calendar.DAY_OF_MONTH),dSp.getSelectedItemPosition()+1);String iso=String.format(Locale.US,"%04d-%02d-%02d",yr,mm,dd2);l.onDatePicked(iso,iso);})
                    .setNeutralButton(I18n.tr(act,"امروز","Today","اليوم","Сегодня"),(dd,i)->{String iso=todayIso();l.onDatePicked(iso,iso);})
                    .setNegativeButton(I18n.tr(act,"انصراف","Cancel","إلغاء","Отмена"),null).show();
        }
    }

    /** نمایش دیالوگ انتخاب تاریخ شمسی — با انتخابگر روز/ماه/سال شمسی، خروجی ISO میلادی */
    public static void showJalaliDatePicker(Activity ctx, String currentIso, final DatePickedListener l) {
        // parseIsoToJalaliParts supplies today's Jalali date when currentIso can't be parsed, so
        // the spinners always start on real values.
        int[] p=parseIsoToJalaliParts(currentIso); int jy=p[0],jm=p[1],jd=p[2];
        LinearLayout wrap=new LinearLayout(ctx); wrap.setOrientation(LinearLayout.VERTICAL);
        int pad=UiKit.dp(ctx,18); wrap.setPadding(pad,UiKit.dp(ctx,12),pad,UiKit.dp(ctx,8));
        LinearLayout row=new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER);
        // Day and year labels follow the interface's digit style through localizeDigits; only
        // spinner positions are read back, so the labels never need parsing.
        final String[] jDays=new String[31]; for(int i=0;i<31;i++) jDays[i]=localizeDigits(ctx,String.valueOf(i+1));
        final int cJy=jy; final String[]jYrs=new String[11]; for(int i=0;i<11;i++) jYrs[i]=localizeDigits(ctx,String.valueOf(cJy-5+i));
        final Spinner dSp=new Spinner(ctx); dSp.setAdapter(new ArrayAdapter<>(ctx,android.R.layout.simple_spinner_dropdown_item,jDays)); dSp.setSelection(Math.max(0,Math.min(30,jd-1)));
        final Spinner mSp=new Spinner(ctx); mSp.setAdapter(new ArrayAdapter<>(ctx,android.R.layout.simple_spinner_dropdown_item,JALALI_MONTHS)); mSp.setSelection(Math.max(0,Math.min(11,jm-1)));
        final Spinner ySp=new Spinner(ctx); ySp.setAdapter(new ArrayAdapter<>(ctx,android.R.layout.simple_spinner_dropdown_item,jYrs)); ySp.setSelection(5);
        LinearLayout.LayoutParams spLP=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f);
        // Spinners are added day, month, year, the reverse of the Gregorian picker's order.
        row.addView(dSp,spLP); row.addView(mSp,spLP); row.addView(ySp,spLP); wrap.addView(row);
        new AlertDialog.Builder(ctx).setTitle(I18n.t(ctx,"انتخاب تاریخ شمسی","Select Date (Jalali)")).setView(wrap)
            .setPositiveButton(I18n.t(ctx,"تایید","Confirm"),(dlg,w)->{
                // The year is rebuilt from the spinner position, where index 5 is the starting
                // Jalali year, and the month is position plus one; the day is capped at the month
                // length chosen here.
                int y=cJy-5+ySp.getSelectedItemPosition(),m=mSp.getSelectedItemPosition()+1,daysInM=(m<=6)?31:(m<=11)?30:29;
                // Esfand has 30 days in a leap year: Esfand 30 then converts back to itself rather
                // than to Farvardin 1 of the next year.
                if(m==12){int[] g=jalaliToGregorian(y,12,30); if(gregorianToJalali(g[0],g[1],g[2])[1]==12) daysInM=30;}
                int d2=Math.min(daysInM,dSp.getSelectedItemPosition()+1);
                // The listener always receives a Gregorian ISO date for storage, together with a
                // verbose display string in the interface's language.
                String iso=jalaliToIso(y,m,d2); l.onDatePicked(iso,formatDateVerbose(ctx,iso)); })
            .setNeutralButton(I18n.t(ctx,"امروز","Today"),(dlg,w)->{String tIso=todayIso(); l.onDatePicked(tIso,formatDateVerbose(ctx,tIso));})
            .setNegativeButton(I18n.t(ctx,"انصراف","Cancel"),null).show();
    }

    // ======= تبدیل عدد به حروف فارسی (تومان/ریال) =======
    private static final String[] ONES = {"","یک","دو","سه","چهار","پنج","شش","هفت","هشت","نه",
            "ده","یازده","دوازده","سیزده","چهارده","پانزده","شانزده","هفده","هجده","نوزده"};
    /**
     * Slots 0 and 1 stay empty because 0-19 are spelled directly from ONES.
     */
    private static final String[] TENS = {"","","بیست","سی","چهل","پنجاه","شصت","هفتاد","هشتاد","نود"};
    private static final String[] HUNDREDS = {"","یکصد","دویست","سیصد","چهارصد","پانصد","ششصد","هفتصد","هشتصد","نهصد"};
    /**
     * Indexed by the three-digit group's level: 0 for units, 1 for thousands, and so on up to the
     * fifth group.
     */
    private static final String[] SCALES = {"","هزار","میلیون","میلیارد","تریلیون"};

    /**
     * Spells 1-999 by joining hundreds, tens and ones with " و ": 345 becomes سیصد و چهل و پنج,
     * and 12 comes straight from ONES. Zero returns an empty string, so the caller can skip empty
     * groups.
     */
    private static String threeDigitsToWords(int n) {
        if (n == 0) return "";
        StringBuilder s = new StringBuilder();
        int h = n / 100, r = n % 100;
        if (h > 0) s.append(HUNDREDS[h]);
        if (r > 0) {
            if (s.length() > 0) s.append(" و ");
            if (r < 20) s.append(ONES[r]);
            else {
                s.append(TENS[r / 10]);
                int o = r % 10;
                if (o > 0) s.append(" و ").append(ONES[o]);
            }
        }
        return s.toString();
    }

    public static String numberToWords(long num) {
        if (num == 0) return "صفر";
        // Negatives recurse on the negated value behind a leading word.
        if (num < 0) return "منفی " + numberToWords(-num);
        StringBuilder out = new StringBuilder();
        int level = 0;
        // Takes three-digit groups from the right, spells each nonzero group with its scale word
        // and prepends it, joining groups with " و ". For 1,250,000 the zero units group is
        // skipped, 250 becomes دویست و پنجاه هزار and 1 becomes یک میلیون, giving یک میلیون و
        // دویست و پنجاه هزار.
        while (num > 0 && level < SCALES.length) {
            int chunk = (int) (num % 1000);
            if (chunk > 0) {
                String w = threeDigitsToWords(chunk);
                if (!SCALES[level].isEmpty()) w += " " + SCALES[level];
                if (out.length() > 0) out.insert(0, w + " و ");
                else out.insert(0, w);
            }
            num /= 1000;
            level++;
        }
        return out.toString();
    }

    /** متن کمکی مبلغ ریالی: معادل تومانی به حروف همراه مبلغ ریال؛ برای کمتر از ده ریال، خود ریال به حروف. */
    public static String rialAmountHelperText(long rials) {
        // Non-positive amounts give no hint. Rials are divided by ten, truncating, to get toman:
        // 12,500 rials gives معادل: یک هزار و دویست و پنجاه تومان (۱۲,۵۰۰ ریال), while 1-9 rials
        // give only the rial amount in words.
        if (rials <= 0) return "";
        long toman = rials / 10;
        if (toman > 0) {
            return "معادل: " + numberToWords(toman) + " تومان ("
                    + fmtFa(rials) + " ریال)";
        }
        return numberToWords(rials) + " ریال";
    }


    /** متصل کردن فرمت‌کنندهٔ پول (هزارتا کاما + معادل حروفی/تومانی) به یک EditText. */
    public static void attachMoneyFormatter(final EditText amountEt, final TextView helperTv, final boolean isRial) {
        amountEt.addTextChangedListener(new TextWatcher() {
            private boolean selfChange = false;
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // setText below fires this watcher again; selfChange makes that nested call return
                // at once, so each user edit is reformatted once instead of recursing.
                if (selfChange) return; selfChange = true;
                Context ctx = amountEt.getContext();
                long v = parseAmount(s.toString());
                if (v > 0) {
                    // The field is rewritten with grouped, localized digits and the cursor is
                    // moved to the end, since replacing the text would otherwise move it.
                    String fmt = fmt(ctx,v); amountEt.setText(fmt); amountEt.setSelection(fmt.length());
                    if (helperTv != null) {
                        // A Persian interface gets words, with the toman equivalent for rial
                        // fields; other interfaces get a numeric line, where rial fields show
                        // value/10 as toman.
                        if (I18n.isPersian(ctx)) helperTv.setText(isRial?rialAmountHelperText(v):("معادل حروفی: "+numberToWords(v)));
                        else helperTv.setText(isRial?("≈ "+fmt(ctx,v/10)+" Toman"):("= "+fmt(ctx,v)));
                    }
                } else { if(!s.toString().isEmpty()) amountEt.setText(""); if(helperTv!=null) helperTv.setText(""); }
                // Reset after both branches, including the clearing one, so the next user
                // keystroke is handled.
                selfChange = false;
            }
        });
    }

    // ======= برچسب‌ها (یک جا برای همهٔ نماها) =======
    public static String accountTypeFa(String t) {
        if ("ASSET".equals(t)) return "دارایی";
        if ("LIABILITY".equals(t)) return "بدهی";
        if ("EQUITY".equals(t)) return "سرمایه";
        if ("REVENUE".equals(t)) return "درآمد";
        if ("EXPENSE".equals(t)) return "هزینه";
        // Unknown codes, including null, are returned as they were passed in.
        return t;
    }

    public static String accountTypeLocalized(Context ctx, String t) {
        // A Persian interface or null Context uses the Persian labels; otherwise four strings go
        // to I18n.tr, and unknown codes fall back to accountTypeFa, which returns them unchanged.
        if (ctx == null || I18n.isPersian(ctx)) return accountTypeFa(t);
        if ("ASSET".equals(t)) return I18n.tr(ctx,"دارایی","Asset","أصول","Актив");
        if ("LIABILITY".equals(t)) return I18n.tr(ctx,"بدهی","Liability","التزامات","Обязательство");
        if ("EQUITY".equals(t)) return I18n.tr(ctx,"سرمایه","Equity","ملكية","Капитал");
        if ("REVENUE".equals(t)) return I18n.tr(ctx,"درآمد","Revenue","إيرادات","Доход");
        if ("EXPENSE".equals(t)) return I18n.tr(ctx,"هزینه","Expense","مصروفات","Расход");
        return accountTypeFa(t);
    }

    /**
     * Returns a parsed color int for each account type, with one shared default for unrecognised
     * codes.
     */
    public static int accountTypeColor(String t) {
        if ("ASSET".equals(t)) return Color.parseColor("#10B981");
        if ("LIABILITY".equals(t)) return Color.parseColor("#F59E0B");
        if ("EQUITY".equals(t)) return Color.parseColor("#8B5CF6");
        if ("REVENUE".equals(t)) return Color.parseColor("#3B82F6");
        if ("EXPENSE".equals(t)) return Color.parseColor("#F43F5E");
        return Color.parseColor("#64748B");
    }

    /**
     * Unrecognised kinds, including null, get the generic document label.
     */
    public static String postingKindFa(String k) {
        if ("OPENING_BALANCE".equals(k)) return "سند افتتاحیه";
        if ("SALES_INVOICE".equals(k)) return "فاکتور فروش";
        if ("PURCHASE_INVOICE".equals(k)) return "فاکتور خرید";
        if ("SALES_RETURN".equals(k)) return "برگشت از فروش";
        if ("COGS".equals(k)) return "بهای تمام\u200cشده";
        if ("EXPENSE".equals(k)) return "سند هزینه";
        if ("RECEIPT".equals(k)) return "دریافت وجه";
        if ("PAYMENT".equals(k)) return "پرداخت وجه";
        if ("TREASURY_CHEQUE".equals(k)) return "چک صیادی";
        if ("CHEQUE_CLEARED".equals(k)) return "وصول چک";
        if ("CHEQUE_STATUS".equals(k)) return "عملیات چک";
        if ("PAYROLL".equals(k)) return "حقوق و دستمزد";
        if ("DEPRECIATION".equals(k)) return "استهلاک";
        if ("ASSET_PURCHASE".equals(k)) return "خرید دارایی ثابت";
        if ("INVENTORY_ADJ".equals(k)) return "تعدیل انبار";
        if ("REVERSAL".equals(k)) return "سند برگشتی";
        if ("COMPOUND".equals(k)) return "سند مرکب";
        return "سند مالی";
    }

    public static String postingKindLocalized(Context ctx, String k) {
        // A Persian interface or null Context uses postingKindFa for every kind; otherwise kinds
        // without an entry below, such as SALES_RETURN, COGS or the cheque kinds, get the generic
        // journal label.
        if (ctx == null || I18n.isPersian(ctx)) return postingKindFa(k);
        if ("OPENING_BALANCE".equals(k)) return I18n.tr(ctx,"سند افتتاحیه","Opening","افتتاحي","Открытие");
        if ("SALES_INVOICE".equals(k)) return I18n.tr(ctx,"فاکتور فروش","Sales Inv","فاتورة بيع","Продажа");
        if ("PURCHASE_INVOICE".equals(k)) return I18n.tr(ctx,"فاکتور خرید","Purchase","فاتورة شراء","Закупка");
        if ("EXPENSE".equals(k)) return I18n.tr(ctx,"سند هزینه","Expense","مصروف","Расход");
        if ("RECEIPT".equals(k)) return I18n.tr(ctx,"دریافت وجه","Receipt","قبض","Приход");
        if ("PAYMENT".equals(k)) return I18n.tr(ctx,"پرداخت وجه","Payment","صرف","Оплата");
        if ("PAYROLL".equals(k)) return I18n.tr(ctx,"حقوق","Payroll","رواتب","Зарплата");
        if ("DEPRECIATION".equals(k)) return I18n.tr(ctx,"استهلاک","Depreciation","إهلاك","Амортизация");
        if ("ASSET_PURCHASE".equals(k)) return I18n.tr(ctx,"خرید دارایی","Fixed Asset","شراء أصل","Основное средство");
        if ("INVENTORY_ADJ".equals(k)) return I18n.tr(ctx,"تعدیل انبار","Stock Adj","تعديل مخزون","Корректировка склада");
        if ("REVERSAL".equals(k)) return I18n.tr(ctx,"سند برگشتی","Reversal","عكسي","Сторно");
        return I18n.tr(ctx,"سند مالی","Journal","قيد","Проводка");
    }

    public static String chequeStatusFa(String s) {
        // IN_PROGRESS and IN_HAND share one label.
        if ("IN_PROGRESS".equals(s) || "IN_HAND".equals(s)) return "نزد صندوق";
        if ("IN_BANK".equals(s)) return "در جریان وصول";
        if ("CLEARED".equals(s)) return "وصول\u200cشده";
        if ("ENDORSED".equals(s)) return "خرج\u200cشده";
        if ("BOUNCED".equals(s)) return "واخواست";
        return s;
    }

    public static String chequeStatusLocalized(Context ctx, String s) {
        if (ctx == null || I18n.isPersian(ctx)) return chequeStatusFa(s);
        if ("IN_PROGRESS".equals(s) || "IN_HAND".equals(s)) return I18n.tr(ctx, "نزد صندوق", "In Vault", "في الصندوق", "В кассе");
        if ("IN_BANK".equals(s))    return I18n.tr(ctx, "در جریان وصول",     "In Bank",   "تحت التحصيل",     "В банке");
        if ("CLEARED".equals(s))    return I18n.tr(ctx, "وصول\u200cشده",      "Cleared",   "محصل",            "Погашен");
        if ("ENDORSED".equals(s))   return I18n.tr(ctx, "خرج\u200cشده",       "Endorsed",  "مظهر",            "Передан");
        if ("BOUNCED".equals(s))    return I18n.tr(ctx, "واخواست",            "Bounced",   "مرتجع",           "Возврат");
        return chequeStatusFa(s);
    }

    /**
     * Unlike accountTypeColor, this returns the hex string and leaves parsing to the caller;
     * IN_HAND, IN_PROGRESS and unknown statuses share the default color.
     */
    public static String chequeStatusColor(String s) {
        if ("CLEARED".equals(s)) return "#10B981";
        if ("IN_BANK".equals(s)) return "#3B82F6";
        if ("ENDORSED".equals(s)) return "#8B5CF6";
        if ("BOUNCED".equals(s)) return "#F43F5E";
        return "#F59E0B";
    }

    public static String currencyFa(String c) {
        // Delegates to I18n.currencyUnit with a null Context.
        return I18n.currencyUnit(null,c);
    }

}
