/*
 * The in-app update check: it reads the latest version from the update feed on the accounting
 * site, keeps it in the preferences, and offers it through a banner, a sheet and a settings card.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdateManager {

    /** A silent check runs at most once in this interval. */
    private static final long CHECK_INTERVAL_MS = 12 * 60 * 60 * 1000L;
    // What the last good answer of the feed said, and when it came (all in UiKit.prefs).
    private static final String KEY_LATEST = "update_latest_version";
    private static final String KEY_URL = "update_download_url";
    private static final String KEY_NOTES = "update_notes";
    private static final String KEY_LAST_CHECK = "update_last_check_ms";
    /** When the last silent check started, answered or not: the interval counts from it. */
    private static final String KEY_LAST_TRY = "update_last_try_ms";

    private AppUpdateManager() {}

    /** The update feed on the accounting site: {version, url, notes}. */
    private static String feedUrl() {
        return SyveroIdAuthManager.baseUrl() + "/api/mobile/app/latest";
    }

    /** The package's versionName from the manifest, without a leading "v". */
    public static String getInstalledVersionName(Context ctx) {
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return v != null ? v : "6.0.0";
        } catch (Exception e) {
            return "6.0.0";
        }
    }

    /** No network: the version kept by the last check is newer than the installed one. */
    public static boolean hasPendingUpdate(Context ctx) {
        return compareVersions(UiKit.prefs(ctx).getString(KEY_LATEST, ""), getInstalledVersionName(ctx)) > 0;
    }

    /** Compares dotted versions part by part as numbers, so 6.10.0 is newer than 6.9.0; a missing part is 0. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** At most once per CHECK_INTERVAL_MS, checks the feed in the background, then runs onStateChanged on the UI thread. */
    public static void checkSilentlyIfDue(Activity ctx, Runnable onStateChanged) {
        SharedPreferences p = UiKit.prefs(ctx);
        long now = System.currentTimeMillis();
        if (now - p.getLong(KEY_LAST_TRY, 0L) < CHECK_INTERVAL_MS) return;
        p.edit().putLong(KEY_LAST_TRY, now).apply();
        checkInBackground(ctx, onStateChanged);
    }

    /**
     * Fetches the feed on a worker thread and keeps its answer. Offline, or an answer without a
     * numeric version and a download address, keeps what was there (the last-check time too).
     * done then runs on the UI thread unless the activity is finishing.
     */
    private static void checkInBackground(final Activity ctx, final Runnable done) {
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl()).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Accept", "application/json");
                if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line).append('\n');
                br.close();
                conn.disconnect();
                JSONObject j = new JSONObject(sb.toString());
                String version = j.getString("version").trim();
                String url = j.getString("url").trim();
                if (!version.matches("\\d+(\\.\\d+)*") || url.isEmpty()) throw new IOException("bad feed");
                UiKit.prefs(ctx).edit()
                        .putString(KEY_LATEST, version)
                        .putString(KEY_URL, url)
                        .putString(KEY_NOTES, j.optString("notes", ""))
                        .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                        .apply();
            } catch (Exception e) {
                Log.w("SyveroUpdater", "Update check failed: " + e.getMessage());
            }
            if (done != null && !ctx.isFinishing()) ctx.runOnUiThread(done);
        }, "Syvero-UpdateCheck").start();
    }

    /**
     * Null when nothing is pending; else a banner that opens the updater sheet. onRefresh is not
     * needed: the banner keeps no state, and the next render leaves it out once nothing is pending.
     */
    public static View buildUpdateAvailableBanner(final Activity ctx, Runnable onRefresh) {
        if (!hasPendingUpdate(ctx)) return null;
        String latest = UiKit.prefs(ctx).getString(KEY_LATEST, "");
        LinearLayout banner = new LinearLayout(ctx);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setBackground(UiKit.subtleBoxDrawable(ctx, 14));
        banner.setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 10), UiKit.dp(ctx, 12), UiKit.dp(ctx, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, UiKit.dp(ctx, 6), 0, UiKit.dp(ctx, 6));
        banner.setLayoutParams(lp);
        TextView t = new TextView(ctx);
        t.setText(I18n.tr(ctx,
                "نسخه جدید v" + latest + " آماده نصب است",
                "New version v" + latest + " is available",
                "الإصدار الجديد v" + latest + " متاح",
                "Доступна новая версия v" + latest));
        t.setTypeface(UiKit.semiBold(ctx));
        t.setTextSize(12f);
        t.setTextColor(UiKit.textPrimary(ctx));
        banner.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        banner.addView(UiKit.badge(ctx, I18n.tr(ctx, "به‌روزرسانی", "Update", "تحديث", "Обновить"), UiKit.primaryAccent(ctx)));
        banner.setOnClickListener(v -> showUpdaterSheet(ctx, false));
        return banner;
    }

    /**
     * The updater: installed and latest versions, the notes, and a button that opens the download
     * address; with nothing pending it says the app is up to date and offers a check now. checkNow
     * runs that check as the sheet opens; the sheet reopens with its result.
     */
    public static void showUpdaterSheet(final Activity ctx, boolean checkNow) {
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        final Dialog dlg = AppDialogs.createThemedModal(ctx,
                I18n.tr(ctx, "به‌روزرسانی داخلی برنامه", "In-App Updater", "التحديث الداخلي للتطبيق", "Центр обновлений"),
                I18n.tr(ctx, "نسخه‌های برنامه از سایت حسابداری وزین", "App versions from the Syvero Accounting site",
                        "إصدارات التطبيق من موقع Syvero", "Версии приложения с сайта Syvero"), body);
        final SharedPreferences p = UiKit.prefs(ctx);
        final boolean pending = hasPendingUpdate(ctx);
        final TextView info = new TextView(ctx);
        info.setTypeface(UiKit.medium(ctx));
        info.setTextSize(11.5f);
        info.setTextColor(UiKit.textPrimary(ctx));
        info.setBackground(UiKit.subtleBoxDrawable(ctx, 12));
        info.setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 10), UiKit.dp(ctx, 12), UiKit.dp(ctx, 10));
        String notes = p.getString(KEY_NOTES, "");
        info.setText(statusText(ctx) + (pending && !notes.isEmpty() ? "\n\n" + notes : ""));
        body.addView(info);

        final Runnable check = () -> {
            info.setText(I18n.t(ctx, "در حال بررسی نسخه جدید...", "Checking for updates..."));
            checkInBackground(ctx, () -> {
                if (!dlg.isShowing()) return;
                dlg.dismiss();
                showUpdaterSheet(ctx, false);
            });
        };
        Button btn;
        if (pending) {
            String latest = p.getString(KEY_LATEST, "");
            btn = UiKit.primaryButton(ctx, I18n.tr(ctx, "دریافت و نصب v" + latest, "Download & Install v" + latest,
                    "تنزيل وتثبيت v" + latest, "Скачать и установить v" + latest), UiKit.primaryAccent(ctx));
            btn.setOnClickListener(v -> {
                try {
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p.getString(KEY_URL, ""))));
                    dlg.dismiss();
                } catch (Exception e) {
                    Toast.makeText(ctx, I18n.t(ctx, "مرورگری برای دریافت یافت نشد.", "No browser to download with."), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            btn = UiKit.primaryButton(ctx, I18n.tr(ctx, "بررسی به‌روزرسانی اکنون", "Check for Updates Now",
                    "التحقق من التحديثات الآن", "Проверить обновления"), UiKit.primaryAccent(ctx));
            btn.setOnClickListener(v -> check.run());
        }
        body.addView(btn);
        dlg.show();
        if (checkNow) check.run();
    }

    /** Installed version, last check and a check-now button that updates the card in place. */
    public static View buildSettingsUpdaterCard(final Activity ctx) {
        LinearLayout card = UiKit.card(ctx,
                I18n.tr(ctx, "به‌روزرسانی داخلی برنامه", "In-App Updater", "التحديث الداخلي للتطبيق", "Центр обновлений"), null);
        final TextView status = new TextView(ctx);
        status.setTypeface(UiKit.regular(ctx));
        status.setTextSize(11.5f);
        status.setTextColor(UiKit.textSecondary(ctx));
        status.setText(statusText(ctx));
        card.addView(status);
        Button btn = UiKit.outlineButton(ctx, I18n.tr(ctx, "بررسی به‌روزرسانی اکنون", "Check for Updates Now",
                "التحقق من التحديثات الآن", "Проверить обновления"), Color.parseColor("#0EA5E9"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, UiKit.dp(ctx, 8), 0, 0);
        btn.setLayoutParams(lp);
        btn.setOnClickListener(v -> {
            status.setText(I18n.t(ctx, "در حال بررسی نسخه جدید...", "Checking for updates..."));
            checkInBackground(ctx, () -> status.setText(statusText(ctx)));
        });
        card.addView(btn);
        return card;
    }

    /** "Installed: v6.0.0 · up to date / v6.1.0 available" and the time of the last check. */
    private static String statusText(Context ctx) {
        String installed = getInstalledVersionName(ctx);
        String latest = UiKit.prefs(ctx).getString(KEY_LATEST, "");
        long last = UiKit.prefs(ctx).getLong(KEY_LAST_CHECK, 0L);
        String when = last == 0 ? I18n.tr(ctx, "هنوز انجام نشده", "never", "لم يتم بعد", "ещё не было")
                : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(last));
        String state = hasPendingUpdate(ctx)
                ? I18n.tr(ctx, "نسخه v" + latest + " آماده است", "v" + latest + " available", "v" + latest + " متاح", "доступна v" + latest)
                : I18n.tr(ctx, "به‌روز است", "up to date", "محدث", "актуальна");
        return I18n.tr(ctx,
                "نسخه نصب‌شده: v" + installed + " · " + state + "\nآخرین بررسی: " + when,
                "Installed: v" + installed + " · " + state + "\nLast check: " + when,
                "الإصدار المثبت: v" + installed + " · " + state + "\nآخر تحقق: " + when,
                "Установлена v" + installed + " · " + state + "\nПоследняя проверка: " + when);
    }
}
