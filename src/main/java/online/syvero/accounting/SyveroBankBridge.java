/*
 * Links the accounting app to the Syvero Bank app or its web portal and pulls live currency and
 * crypto prices into shared preferences. A background fetch parses two JSON arrays and writes each
 * price as a float under a "fx_toman_" key. It also records the sync time and an asset count, and
 * the status badge reads those two values back. The banner card ties everything together: its sync
 * button starts a fresh fetch and then reports through a callback on the main thread, and its
 * launch button opens the bank app or falls back to the web page.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Links to the Syvero Bank app or web portal and syncs live FX and crypto rates from it.
 */
public final class SyveroBankBridge {

    public static final String SYVERO_BANK_PACKAGE  = "online.syvero.bank";
    public static final String SYVERO_BANK_WEB_URL  = "https://pay.ledgerbank.example";
    public static final String SYVERO_BANK_STORE_URL = "https://apps.ledgerbank.example/#app=ledger-bank";

    private static final String KEY_LAST_SYNC_MS = "syvero_bank_fx_last_sync_ms";
    private static final String KEY_LAST_COUNT    = "syvero_bank_fx_asset_count";
    private static final String LIVE_RATES_API    = "https://pay.ledgerbank.example/v3/portal/rates";
    /** The system property syvero.rates.url, or LIVE_RATES_API when it is unset. */
    private static String liveRatesApi() { return System.getProperty("syvero.rates.url", LIVE_RATES_API); }

    private SyveroBankBridge() {}

    /**
     * Reports installed when the package manager can resolve the package; any exception, including
     * the not-found case, reads as not installed.
     */
    public static boolean isSyveroBankInstalled(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(SYVERO_BANK_PACKAGE, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void openSyveroBank(Activity act) {
        try {
            // When the package is installed but has no launch intent, control falls through to
            // opening the web portal.
            if (isSyveroBankInstalled(act)) {
                Intent intent = act.getPackageManager().getLaunchIntentForPackage(SYVERO_BANK_PACKAGE);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(intent);
                    return;
                }
            }
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SYVERO_BANK_WEB_URL)));
        } catch (Exception e) {
            // Reached when no activity can handle the launch or view intent; the toast shows the
            // portal address instead.
            Toast.makeText(act, SYVERO_BANK_WEB_URL, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openSyveroBankInStore(Activity act) {
        try {
            // Failures, such as no handler for the store link, are silently ignored.
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SYVERO_BANK_STORE_URL)));
        } catch (Exception ignored) {}
    }

    public static String lastSyncBadge(Context ctx) {
        // A stored time of 0 means no sync has ever succeeded, because only a completed fetch in
        // syncLiveRatesNow writes this key.
        long ms = UiKit.prefs(ctx).getLong(KEY_LAST_SYNC_MS, 0L);
        int count = UiKit.prefs(ctx).getInt(KEY_LAST_COUNT, 0);
        if (ms <= 0L) {
            return I18n.tr(ctx,
                "نرخ‌های آفلاین آماده · لمس برای همگام‌سازی زنده وزین‌بانک",
                "Offline rates ready · Tap to sync live Syvero Bank FX",
                "الأسعار المحلية جاهزة · اضغط للمزامنة مع وزين بنك",
                "Офлайн-курсы активны · Нажмите для синхронизации с Syvero Bank");
        }
        // Elapsed whole minutes, clamped at zero so a clock set back in time cannot yield a
        // negative age.
        long pastMin = Math.max(0L, (System.currentTimeMillis() - ms) / 60000L);
        String pastStr;
        // Example: 1 minute shows "just now", 45 shows "45m ago", and 130 shows "2h ago", because
        // integer division drops the remainder.
        if (pastMin < 2L) {
            pastStr = I18n.tr(ctx, "لحظاتی پیش", "just now", "الآن", "только что");
        } else if (pastMin < 60L) {
            pastStr = PersianUtils.fmt(ctx, pastMin) + I18n.tr(ctx, " دقیقه پیش", "m ago", " د", " мин назад");
        } else {
            pastStr = PersianUtils.fmt(ctx, pastMin / 60L) + I18n.tr(ctx, " ساعت پیش", "h ago", " س", " ч назад");
        }
        // The Persian text formats the count through PersianUtils, while the other languages
        // concatenate the raw int.
        return I18n.tr(ctx,
            "● متصل به هسته وزین‌بانک (" + PersianUtils.fmt(ctx, count) + " ارز زنده · " + pastStr + ")",
            "● Synced with Syvero Bank (" + count + " live rates · " + pastStr + ")",
            "● متصل ببنك وزين (" + count + " عملة · " + pastStr + ")",
            "● Синхронизировано с Syvero Bank (" + count + " валют · " + pastStr + ")");
    }

    /**
     * Receives the outcome of a sync, with success, the number of assets counted, and a localized
     * message ready to show.
     */
    public interface FxSyncCallback {
        void onResult(boolean success, int assetCount, String details);
    }

    /**
     * Never-synced installs store 0, so the age is huge and a network fetch always runs.
     */
    public static void syncLiveRatesIfStale(Context ctx, FxSyncCallback cb) {
        long ms = UiKit.prefs(ctx).getLong(KEY_LAST_SYNC_MS, 0L);
        long staleMs = System.currentTimeMillis() - ms;
        // Only fetch live if the client rates are older than 10 minutes
        if (staleMs < 10 * 60 * 1000) {
            // A fresh cache answers at once on the calling thread, with a count that defaults to
            // 14 when none is stored and the badge text as details.
            if (cb != null) cb.onResult(true, UiKit.prefs(ctx).getInt(KEY_LAST_COUNT, 14), lastSyncBadge(ctx));
            return;
        }
        // Stale data delegates to the async fetch, so the callback then arrives later on the main
        // thread.
        syncLiveRatesNow(ctx, cb);
    }

    public static void syncLiveRatesNow(final Context ctx, final FxSyncCallback cb) {
        // The worker thread keeps only the application context rather than the caller's context.
        final Context appCtx = ctx.getApplicationContext();
        // Both result callbacks are posted through this handler, so callers may touch views in
        // onResult.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(liveRatesApi()).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("User-Agent", "SyveroAccounting-Android/6.0.0");
                    int status = conn.getResponseCode();
                    // Any non-200 status becomes an exception and lands in the offline-mode
                    // branch.
                    if (status != 200) {
                        throw new RuntimeException("HTTP " + status);
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    // The loop stops when read returns -1 at end of stream.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    JSONObject root = new JSONObject(new String(out.toByteArray(), "UTF-8"));
                    // Edits are applied only after every parse step succeeds; an exception
                    // anywhere leaves the stored prices and timestamp untouched.
                    SharedPreferences.Editor ed = UiKit.prefs(appCtx).edit();

                    int totalCount = 0;
                    double usdToman = 0.0;

                    // 1. Sync reference asset real Toman prices
                    JSONArray reference = root.optJSONArray("reference");
                    if (reference != null) {
                        for (int i = 0; i < reference.length(); i++) {
                            JSONObject obj = reference.optJSONObject(i);
                            if (obj == null) continue;
                            // Codes are trimmed and upper-cased with a fixed locale, so " usd "
                            // matches "USD" on any device language.
                            String asset = obj.optString("asset", "").trim().toUpperCase(Locale.US);
                            double toman = obj.optDouble("toman", 0.0);
                            // Entries without a code or with a non-positive price are skipped and
                            // not counted.
                            if (asset.isEmpty() || toman <= 0.0) continue;

                            if ("USD".equals(asset)) {
                                // The USD reference price becomes the conversion base for the
                                // crypto prices computed below.
                                usdToman = toman;
                            }
                            String code = asset;
                            // These three aliases all collapse onto the single key
                            // fx_toman_GOLD18.
                            if ("GOLD_18K".equals(code) || "GERAM18".equals(code) || "IR_GOLD_18K".equals(code)) {
                                code = "GOLD18";
                            }
                            // A duplicate asset overwrites the same key, yet each occurrence still
                            // increments totalCount.
                            ed.putFloat("fx_toman_" + code, (float) toman);
                            totalCount++;
                        }
                    }

                    // 2. Sync rates relative to USD (USDT parity)
                    JSONArray rates = root.optJSONArray("rates");
                    if (rates != null) {
                        // USDT units default to 1.0, so USDT is priced at par with USD when the
                        // array has no positive USDT entry.
                        double usdtUnits = 1.0;
                        double irrUnits = 0.0;
                        for (int i = 0; i < rates.length(); i++) {
                            JSONObject obj = rates.optJSONObject(i);
                            if (obj == null) continue;
                            String asset = obj.optString("asset", "").trim().toUpperCase(Locale.US);
                            double units = obj.optDouble("units_per_usd", 0.0);
                            // If an asset appears more than once, the last positive value wins.
                            if ("IRR".equals(asset) && units > 0.0) irrUnits = units;
                            if ("USDT".equals(asset) && units > 0.0) usdtUnits = units;
                        }

                        // The negated test also catches NaN. The base falls back to the IRR units
                        // when they exceed 1000, and otherwise to a fixed constant.
                        if (!(usdToman > 0.0)) {
                            usdToman = irrUnits > 1000.0 ? irrUnits : 294050.0;
                        }

                        // Calculate crypto token prices in Toman
                        if (usdtUnits > 0.0) {
                            // Example: a base of 100000 with usdtUnits 1.0 stores 100000; with
                            // usdtUnits 1.25 it stores 80000.
                            ed.putFloat("fx_toman_USDT", (float) (usdToman / usdtUnits));
                            totalCount++;
                        }
                        for (int i = 0; i < rates.length(); i++) {
                            JSONObject obj = rates.optJSONObject(i);
                            if (obj == null) continue;
                            String asset = obj.optString("asset", "").trim().toUpperCase(Locale.US);
                            double units = obj.optDouble("units_per_usd", 0.0);
                            // The negated test skips zero, negative, missing and NaN unit values.
                            if (!(units > 0.0)) continue;

                            // Save updated crypto rates in Toman
                            if ("BTC".equals(asset) || "ETH".equals(asset) || "TRX".equals(asset) || "TON".equals(asset)) {
                                // Example: a base of 100000 and BTC units of 0.00002 store
                                // 5,000,000,000, which as a float keeps only about seven
                                // significant digits.
                                ed.putFloat("fx_toman_" + asset, (float) (usdToman / units));
                                totalCount++;
                            }
                        }
                    }

                    // Lock in sync timestamp and counts
                    ed.putLong(KEY_LAST_SYNC_MS, System.currentTimeMillis());
                    // The stored count is the number of usable entries the response held.
                    ed.putInt(KEY_LAST_COUNT, totalCount);
                    ed.apply();

                    final int finalCnt = totalCount;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) {
                                cb.onResult(true, finalCnt, I18n.tr(appCtx,
                                    "نرخ زندهٔ " + PersianUtils.fmt(appCtx, finalCnt) + " ارز و رمزارز از وزین‌بانک به‌روزرسانی شد.",
                                    "Synced " + finalCnt + " live FX & crypto rates from Syvero Bank.",
                                    "تم تحديث أسعار العملات الحية من بنك وزين.",
                                    "Обновлено " + finalCnt + " живых курсов валют из Syvero Bank."));
                            }
                        }
                    });

                } catch (Exception e) {
                    // Network, HTTP status and JSON errors all end here with success false and a
                    // count of 0; cached prices stay as they were.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) {
                                cb.onResult(false, 0, I18n.tr(appCtx,
                                    "حالت آفلاین: از آخرین نرخ‌های ذخیره‌شده استفاده می‌شود.",
                                    "Offline mode: using cached FX rates.",
                                    "وضع عدم الاتصال: استخدام الأسعار المحفوظة.",
                                    "Офлайн-режим: используются сохранённые курсы."));
                            }
                        }
                    });
                } finally {
                    // The connection is released on both the success and the failure paths.
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /** Builds the card that shows the rate sync status with buttons to sync rates and open Syvero Bank. */
    public static LinearLayout buildBridgeBannerCard(final Activity ctx, final LocalAccountingDb db, final AppDialogs.Refreshable refreshable) {
        // Installation is checked once when the card is built, so the badge and button labels do
        // not change if the app is installed later.
        final boolean installed = isSyveroBankInstalled(ctx);
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gd = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            UiKit.isDark(ctx) ? new int[]{Color.parseColor("#0F172A"), Color.parseColor("#1E3A8A")} : new int[]{Color.parseColor("#EFF6FF"), Color.parseColor("#DBEAFE")}
        );
        gd.setCornerRadius(UiKit.dp(ctx, 20));
        gd.setStroke(UiKit.dp(ctx, 1), Color.parseColor(UiKit.isDark(ctx) ? "#3B82F6" : "#93C5FD"));
        card.setBackground(gd);
        card.setPadding(UiKit.dp(ctx, 15), UiKit.dp(ctx, 13), UiKit.dp(ctx, 15), UiKit.dp(ctx, 13));
        
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the card fills the parent's width and
        // wraps its content height.
        LinearLayout.LayoutParams lpCard = new LinearLayout.LayoutParams(-1, -2);
        lpCard.setMargins(UiKit.dp(ctx, 4), UiKit.dp(ctx, 5), UiKit.dp(ctx, 4), UiKit.dp(ctx, 6));
        card.setLayoutParams(lpCard);
        
        // Row 1: Icon & Labels
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(UiKit.iconSquircle(ctx, UiKit.VectorIconView.ICON_SHIELD, Color.parseColor("#2563EB"), 36));
        
        LinearLayout textCol = new LinearLayout(ctx);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setPadding(UiKit.dp(ctx, 10), 0, UiKit.dp(ctx, 8), 0);
        
        TextView title = new TextView(ctx);
        title.setText(I18n.tr(ctx,
            "پل یکپارچه وزین‌بانک (صرافی آنی و نرخ زنده ۵۷ ارز)",
            "Syvero Bank Live Ecosystem Bridge",
            "جسر بنك وزين المتكامل والعملات الحية",
            "Интеграция с Syvero Bank (живые курсы 57 валют)"));
        title.setTypeface(UiKit.bold(ctx));
        title.setTextSize(12.6f);
        title.setTextColor(UiKit.textPrimary(ctx));
        textCol.addView(title);
        
        TextView badgeTxt = new TextView(ctx);
        // The badge is filled once from stored preferences when the card is built.
        badgeTxt.setText(lastSyncBadge(ctx));
        badgeTxt.setTypeface(UiKit.medium(ctx));
        badgeTxt.setTextSize(10.5f);
        badgeTxt.setTextColor(Color.parseColor(UiKit.isDark(ctx) ? "#93C5FD" : "#1D4ED8"));
        textCol.addView(badgeTxt);
        
        // Zero width with weight 1 lets the text column take the leftover width, pushing the
        // install badge to the row's end.
        head.addView(textCol, new LinearLayout.LayoutParams(0, -2, 1f));
        
        // Installed / Go to Web Badge
        View installBadge = UiKit.badge(ctx, 
            installed ? I18n.tr(ctx, "نصب‌شده ✓", "Linked ✓", "متصل ✓", "Установлен ✓") 
                      : I18n.tr(ctx, "وب / نصب", "Web / App", "ويب", "Веб / App"),
            Color.parseColor("#2563EB"));
        head.addView(installBadge);
        card.addView(head);
        
        // Row 2: Sync Now & Launch Action
        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, UiKit.dp(ctx, 10), 0, 0);
        
        Button syncBtn = UiKit.outlineButton(ctx, 
            I18n.tr(ctx, "به‌روزرسانی نرخ زنده", "Sync Live FX", "تحديث الأسعار", "Обновить курсы"),
            Color.parseColor("#2563EB"));
        syncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The badge shows a loading message immediately; the callback below shows the
                // result as a toast rather than rewriting the badge.
                badgeTxt.setText(I18n.tr(ctx,
                    "در حال دریافت نرخ لحظه‌ای از pay.ledgerbank.example...",
                    "Fetching live rates from Syvero Bank...",
                    "جاري التحديث...",
                    "Загрузка курсов Syvero Bank..."));
                // A tap always forces a network fetch, skipping the ten-minute freshness check in
                // syncLiveRatesIfStale.
                syncLiveRatesNow(ctx, new FxSyncCallback() {
                    @Override
                    public void onResult(boolean ok, int count, String status) {
                        Toast.makeText(ctx, status, Toast.LENGTH_SHORT).show();
                        // The host is notified after both success and failure, so it can redraw
                        // with whatever prices are now stored.
                        if (refreshable != null) refreshable.onDataChanged();
                    }
                });
            }
        });
        
        Button launchBtn = UiKit.primaryButton(ctx, 
            installed ? I18n.tr(ctx, "باز کردن وزین‌بانک", "Open Syvero Bank", "فتح بنك وزين", "Открыть Syvero Bank")
                      : I18n.tr(ctx, "ورود به وزین‌بانک", "Launch Syvero Bank", "بنك وزين", "Открыть Syvero Bank"),
            Color.parseColor("#2563EB"));
        launchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the installed app first, then the web portal.
                openSyveroBank(ctx);
            }
        });
        
        // One params object with weight 1 serves both buttons, so they split the row evenly.
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(0, -2, 1f);
        lpBtn.setMargins(UiKit.dp(ctx, 3), 0, UiKit.dp(ctx, 3), 0);
        
        actions.addView(syncBtn, lpBtn);
        actions.addView(launchBtn, lpBtn);
        card.addView(actions);
        
        return card;
    }
}
