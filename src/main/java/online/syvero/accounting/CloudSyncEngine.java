/*
 * Moves a whole accounting workspace between the local SQLite database and a remote sync service,
 * and pushes selected journal entries to a second posting endpoint. Export reads every company and
 * personal table into one JSON object, and import writes such an object back table by table.
 * Pushes, pulls and full syncs all run on one shared background thread and compare workspace
 * revisions kept in shared preferences. A 409 reply to a push makes the code pull the newer remote
 * copy instead. Results reach the screen through runOnUiThread, a SyncCallback or a shell rebuild.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudSyncEngine {
    /**
     * Base address for every request in this class; each endpoint path is appended to
     * baseUrl(), which gives the system property syvero.sync.base, or this address when it is unset.
     */
    public static final String BASE_URL = "https://ledger-sync.example";
    private static final String TAG = "SyveroCloudSync";

    static String baseUrl() {
        return System.getProperty("syvero.sync.base", BASE_URL);
    }
    /**
     * A single worker thread, so pushes, pulls, full syncs and the dialog buttons run one at a
     * time, in the order they were submitted. Two imports therefore never write the database at
     * the same moment from this class.
     */
    private static final ExecutorService SYNC_EXEC = Executors.newSingleThreadExecutor();
    /**
     * Wall-clock time of the last accepted auto-pull, used only by the throttle in
     * autoPullIfNewerRevision. It is volatile because the UI thread reads and writes it while the
     * worker runs.
     */
    private static volatile long lastAutoPullMs = 0L;

    private CloudSyncEngine() {}

    /**
     * Receives the outcome of runFullSync on the UI thread. It gets a success flag, a one-line
     * banner and a longer detail text, both already localized.
     */
    public interface SyncCallback {
        void onComplete(boolean success, String bannerMessage, String detailHtml);
    }

    /**
     * Last workspace revision this device knows the server holds; 0 means none is recorded yet,
     * and in that case pushes leave out expected_revision.
     */
    public static int getLocalRevision(Context ctx) {
        return UiKit.prefs(ctx).getInt("syvero_cloud_rev", 0);
    }

    /**
     * Negative revisions are clamped to 0, so a stored value is never below the "unknown" marker.
     */
    public static void setLocalRevision(Context ctx, int rev) {
        UiKit.prefs(ctx).edit().putInt("syvero_cloud_rev", Math.max(0, rev)).apply();
    }

    /**
     * Uploads the full local workspace without blocking the caller. It does nothing unless a token
     * with the "vma1." prefix exists and dbHelper is non-null. Every failure is only logged and
     * never reaches the UI.
     */
    public static void autoPushInBackground(final Activity ctx, final LocalAccountingDb dbHelper) {
        final String tok = SyveroIdAuthManager.getToken(ctx);
        // The guard runs on the caller's thread, so a call with no token schedules no work at all.
        if (tok == null || !tok.startsWith("vma1.") || dbHelper == null) return;
        SYNC_EXEC.execute(new Runnable() {
            @Override public void run() {
                try {
                    // The revision is read on the worker, at the moment the task runs, not when it
                    // was queued. A pull queued earlier has therefore already updated it.
                    int rev = getLocalRevision(ctx);
                    JSONObject req = new JSONObject();
                    req.put("device_source", "ANDROID_800");
                    // Sending the last known revision lets the server refuse the write with 409
                    // when another device has pushed since. With rev 0 the field is left out.
                    if (rev > 0) req.put("expected_revision", rev);
                    req.put("workspace", exportWorkspaceJson(ctx, dbHelper));
                    // httpPostJsonDetailed does not throw on HTTP error codes, so the status has
                    // to be checked here. Network and I/O errors still throw and land in the catch
                    // below.
                    HttpResult res = httpPostJsonDetailed(baseUrl() + "/api/suite/workspace", tok, req.toString());
                    // On a conflict the local upload is dropped and the server copy is pulled.
                    // pullWorkspaceBlocking imports it only if its revision is higher than the
                    // local one.
                    if (res.status == 409) {
                        Log.w(TAG, "Revision conflict (409) on autoPush; pulling latest remote workspace");
                        pullWorkspaceBlocking(ctx, dbHelper);
                    } else if (res.status >= 200 && res.status < 300 && res.body != null) {
                        JSONObject data = new JSONObject(res.body);
                        // Replies may wrap their fields in a "data" object or carry them at the
                        // top level; both shapes are accepted.
                        JSONObject w = data.optJSONObject("data");
                        if (w == null) w = data;
                        // The stored revision changes only when the reply names a positive
                        // revision. A reply without one leaves it as it was.
                        if (w.optInt("revision", 0) > 0) setLocalRevision(ctx, w.getInt("revision"));
                    } else
                        Log.w(TAG, "autoPush HTTP " + res.status);
                } catch (Exception e) {
                    // Bad JSON, timeouts and database errors all end here, so a failed background
                    // push changes neither the UI nor the stored revision.
                    Log.w(TAG, "autoPush failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Pulls the remote workspace in the background when it is newer than the local one, then asks
     * the shell to rebuild. Calls closer than 8 seconds apart are dropped.
     */
    public static void autoPullIfNewerRevision(final Activity ctx, final LocalAccountingDb dbHelper, final AppDialogs.ShellRebuilder rebuilder) {
        final String tok = SyveroIdAuthManager.getToken(ctx);
        if (tok == null || !tok.startsWith("vma1.") || dbHelper == null) return;
        long now = System.currentTimeMillis();
        // Throttle example: a call at t=10000 ms is accepted, one at t=15000 returns here, and one
        // at t=18000 is accepted again.
        if (now - lastAutoPullMs < 8000) return;
        // The timestamp is recorded before the pull runs, so a failed pull still holds back the
        // next attempt for 8 seconds.
        lastAutoPullMs = now;
        SYNC_EXEC.execute(new Runnable() {
            @Override public void run() {
                try {
                    // The shell is rebuilt only when a newer snapshot was actually imported. A
                    // false result means there was nothing new or no usable snapshot.
                    if (pullWorkspaceBlocking(ctx, dbHelper)) {
                        // Skipping a finishing activity avoids posting UI work to a screen that is
                        // being torn down.
                        if (ctx.isFinishing()) return;
                        ctx.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (rebuilder != null) rebuilder.rebuildShell();
                            }
                        });
                    }
                } catch (Exception e) { Log.w(TAG, "autoPull failed: " + e.getMessage()); }
            }
        });
    }

    /**
     * Fetches the remote workspace and imports it only when its revision is higher than the stored
     * one. It returns true only when an import happened, and it throws on network or parse errors.
     * It must run off the UI thread, because it does blocking HTTP and database work.
     */
    private static boolean pullWorkspaceBlocking(Context ctx, LocalAccountingDb dbHelper) throws Exception {
        String tok = SyveroIdAuthManager.getToken(ctx);
        // Returns false without a request when no token with the "vma1." prefix exists.
        if (tok == null || !tok.startsWith("vma1.")) return false;
        String body = httpGet(baseUrl() + "/api/suite/workspace", tok);
        JSONObject data = new JSONObject(body);
        JSONObject w = data.optJSONObject("data");
        if (w == null) w = data;
        // A reply without exists=true or without a workspace object counts as "nothing to pull".
        if (!w.optBoolean("exists", false) || w.optJSONObject("workspace") == null) return false;
        // A snapshot without a revision counts as revision 1. With a local value of 0 such a
        // snapshot is imported once and then no more.
        int cloudRev = w.optInt("revision", 1);
        int localRev = getLocalRevision(ctx);
        // Example: cloud 5 and local 3 import and store 5; cloud 3 and local 3 do nothing, so an
        // equal revision never overwrites local data.
        if (cloudRev > localRev) {
            importWorkspaceJson(ctx, dbHelper, w.getJSONObject("workspace"));
            // The revision is stored only after the import returns. If the import throws, the old
            // revision stays and the next pull tries again.
            setLocalRevision(ctx, cloudRev);
            return true;
        }
        return false;
    }

    /**
     * Checks the service status, pushes the workspace when a token exists, pushes unsynced ledger
     * entries when an API key exists, and reports through cb on the UI thread. Any exception in
     * the whole chain produces the offline banner instead.
     */
    public static void runFullSync(Activity ctx, LocalAccountingDb dbHelper, SyncCallback cb) {
        // Both credentials are read once on the caller's thread and captured, so the task uses the
        // values that were current when the sync was started.
        final String apiKey = UiKit.getApiKey(ctx);
        final String syveroTok = SyveroIdAuthManager.getToken(ctx);
        SYNC_EXEC.execute(new Runnable() {
            @Override public void run() {
                try {
                    String healthUrl = baseUrl() + "/api/health";
                    String readyUrl = baseUrl() + "/api/recovery-readiness";
                    // The health and readiness calls send no bearer token. Either one failing
                    // (code 400 or more, or a timeout) throws and selects the offline result.
                    String healthBody = httpGet(healthUrl, null);
                    String readyBody = httpGet(readyUrl, null);
                    JSONObject health = new JSONObject(healthBody);
                    // Falls back to the literal "verified" when the health reply has no
                    // data.version.
                    String version = "verified";
                    JSONObject hd = health.optJSONObject("data");
                    if (hd != null) version = hd.optString("version", "verified");
                    JSONObject ready = new JSONObject(readyBody);
                    // verified only chooses between the two banner labels; it does not gate the
                    // pushes below.
                    boolean verified = ready.optBoolean("ok", false);

                    String extra = "";
                    if (syveroTok != null && syveroTok.startsWith("vma1.")) {
                        int rev = getLocalRevision(ctx);
                        JSONObject workspace = exportWorkspaceJson(ctx, dbHelper);
                        JSONObject req = new JSONObject();
                        req.put("device_source", "ANDROID_800");
                        // Same optimistic revision check as autoPushInBackground:
                        // expected_revision is sent only when a local revision is known.
                        if (rev > 0) req.put("expected_revision", rev);
                        req.put("workspace", workspace);
                        HttpResult res = httpPostJsonDetailed(baseUrl() + "/api/suite/workspace", syveroTok, req.toString());
                        if (res.status == 409) {
                            // After a conflict the message shows whatever revision is stored once
                            // the pull returns. That is the cloud revision if it imported,
                            // otherwise the unchanged local one.
                            pullWorkspaceBlocking(ctx, dbHelper);
                            extra = "\n• نسخه جدیدتری در ابر وجود داشت و دریافت شد (Rev #" + getLocalRevision(ctx) + ") ✓";
                        } else if (res.status >= 200 && res.status < 300 && res.body != null) {
                            JSONObject wr = new JSONObject(res.body);
                            JSONObject wd = wr.optJSONObject("data");
                            if (wd == null) wd = wr;
                            // Unlike autoPushInBackground, a success reply without a revision
                            // stores 1 here rather than keeping the old value.
                            int newRev = wd.optInt("revision", 1);
                            setLocalRevision(ctx, newRev);
                            extra = "\n• تمام ۱۸ جدول شخصی و شرکتی با وب و ویندوز همگام شد (Rev #" + newRev + ") ✓";
                        }
                    }

                    // An API key shorter than 16 characters skips the ledger push entirely. Its
                    // count is added to the details only when at least one entry went through.
                    if (apiKey != null && apiKey.length() >= 16) {
                        int pushed = pushUnsyncedEntries(dbHelper, apiKey);
                        if (pushed > 0) extra += "\n• تعداد " + PersianUtils.fmtFa(pushed) + " سند به دفترکل سازمانی ارسال شد.";
                    }

                    // I18n.tr picks one of four language variants; its argument order is the same
                    // in every call in this class.
                    final String banner = I18n.tr(ctx,
                        "● همگام ابری یکپارچه وزین (" + (verified ? "پایدار ✓" : "برخط") + ")",
                        "● Unified Syvero Cloud (" + (verified ? "Verified ✓" : "Live") + ")",
                        "● متصل بالسحابة الموحدة",
                        "● Единое облако Syvero ✓");
                    final String details = I18n.tr(ctx,
                        "ارتباط امن با سرور ledger-sync.example برقرار شد:\n• نسخه هسته سرور: " + version + extra,
                        "Connected to ledger-sync.example:\n• Core Version: " + version,
                        "تم الاتصال بالخادم السحابي بنجاح.",
                        "Подключено к серверу ledger-sync.example (" + version + ").");
                    // The callback always runs on the UI thread, so implementations may touch
                    // views directly.
                    ctx.runOnUiThread(new Runnable() {
                        @Override public void run() { cb.onComplete(true, banner, details); }
                    });
                } catch (Exception e) {
                    // Only the message is logged. The user sees the fixed offline texts, whatever
                    // the cause was.
                    Log.w(TAG, "runFullSync error: " + e.getMessage());
                    ctx.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            cb.onComplete(false,
                                I18n.tr(ctx,
                                    "● کش آفلاین محلی فعال | دیتابیس SQLite آماده",
                                    "● Local Offline SQLite Cache Ready",
                                    "● وضع عدم الاتصال نشط",
                                    "● Локальный кэш SQLite активен"),
                                I18n.tr(ctx,
                                    "برنامه با سرعت کامل روی کش آفلاین گوشی کار می‌کند و به محض اتصال اینترنت همگام می‌شود.",
                                    "Working offline on local SQLite cache; auto-syncs when online.",
                                    "يعمل التطبيق محلياً وسيتم التزامن تلقائياً.",
                                    "Работает локально и синхронизируется при подключении."));
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds and shows a modal with the account name and revision, plus buttons for a forced full
     * push and an unconditional pull. Both buttons do their network work on SYNC_EXEC and post
     * results back to the dialog's status line.
     */
    public static void showCrossDeviceSyncModal(final Activity ctx, final LocalAccountingDb dbHelper, final AppDialogs.ShellRebuilder rebuilder) {
        LinearLayout w = new LinearLayout(ctx);
        w.setOrientation(LinearLayout.VERTICAL);
        // Passing w as the content lets the status line and both buttons added below appear inside
        // the themed modal.
        final Dialog dlg = AppDialogs.createThemedModal(ctx, I18n.tr(ctx,
            "همگام‌سازی یکپارچه وب، اندروید و دسکتاپ ویندوز",
            "Web ⇄ Android ⇄ Windows Unified Cloud",
            "المزامنة السحابية الموحدة",
            "Единая синхронизация Веб ⇄ Android ⇄ ПК"), I18n.tr(ctx,
            "تمام ۱۸ جدول حسابداری شخصی و شرکتی زیر حساب وزین‌آیدی شما به‌صورت ایمن و بدون تداخل همگام می‌شوند",
            "All 18 personal & corporate tables sync safely with optimistic locking via Syvero ID",
            "مزامنة شاملة آمنة عبر حساب Syvero ID",
            "Все 18 таблиц синхронизируются безопасно через Syvero ID"), w);

        final TextView statusTv = new TextView(ctx);
        statusTv.setTypeface(UiKit.medium(ctx));
        statusTv.setTextSize(11.5f);
        statusTv.setTextColor(UiKit.textPrimary(ctx));
        statusTv.setBackground(UiKit.subtleBoxDrawable(ctx, 12));
        statusTv.setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 10), UiKit.dp(ctx, 12), UiKit.dp(ctx, 10));
        // The revision shown is read once when the dialog opens; it is not refreshed after a push
        // or pull.
        statusTv.setText(I18n.tr(ctx,
            "حساب متصل: " + SyveroIdAuthManager.getDisplayName(ctx) + "  ·  Rev #" + getLocalRevision(ctx) +
                "\nهمگام‌سازی خودکار با کنترل نسخه (Optimistic Locking) فعال است.",
            "Signed in as: " + SyveroIdAuthManager.getDisplayName(ctx) + " (Rev #" + getLocalRevision(ctx) + ")",
            "الحساب المتصل: " + SyveroIdAuthManager.getDisplayName(ctx),
            "Аккаунт: " + SyveroIdAuthManager.getDisplayName(ctx) + " · Rev #" + getLocalRevision(ctx)));
        w.addView(statusTv);

        // The ledger API key for the postings push of runFullSync, which runs only with a key of
        // 16 characters or more. An empty field clears the key.
        w.addView(UiKit.label(ctx, I18n.t(ctx, "کلید API دفترکل سازمانی (ارسال اسناد):", "Ledger API key (postings):")));
        final EditText keyEt = UiKit.input(ctx, UiKit.getApiKey(ctx).isEmpty() ? I18n.t(ctx, "کلید API", "API key") : "••••••••", false);
        w.addView(keyEt);
        Button keyBtn = UiKit.outlineButton(ctx, I18n.t(ctx, "ذخیره کلید API", "Save API Key"), UiKit.secondaryAccent(ctx));
        keyBtn.setOnClickListener(v -> {
            String key = keyEt.getText().toString().trim();
            if (!key.isEmpty() && key.length() < 16) {
                Toast.makeText(ctx, I18n.t(ctx, "کلید API باید دست‌کم ۱۶ نویسه باشد.", "The API key needs at least 16 characters."), Toast.LENGTH_SHORT).show();
                return;
            }
            UiKit.setApiKey(ctx, key);
            Toast.makeText(ctx, I18n.t(ctx, "کلید API ذخیره شد ✓", "API key saved ✓"), Toast.LENGTH_SHORT).show();
        });
        w.addView(keyBtn);

        // The push button uploads the full workspace with force set and no expected_revision, so
        // it is not refused on a revision mismatch the way the automatic pushes can be.
        Button pushBtn = UiKit.primaryButton(ctx, I18n.tr(ctx,
            "☁ ارسال کامل فضای کاری به وب و ویندوز",
            "☁ Push Full Workspace to Web & Windows",
            "☁ إرسال جميع البيانات للسحابة",
            "☁ Отправить все данные в Веб и Windows"), UiKit.primaryAccent(ctx));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.setMargins(0, UiKit.dp(ctx, 10), 0, UiKit.dp(ctx, 6));
        pushBtn.setLayoutParams(bp);
        pushBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The token is read when the button is tapped, not when the dialog was built.
                final String tok = SyveroIdAuthManager.getToken(ctx);
                // The progress text is set on the UI thread before the upload is queued; SYNC_EXEC
                // may still be busy with earlier work.
                statusTv.setText(I18n.t(ctx, "در حال ارسال رمزنگاری‌شده تمام ۱۸ جدول به سرور...", "Uploading full 18-table workspace..."));
                SYNC_EXEC.execute(new Runnable() {
                    @Override public void run() {
                        try {
                            JSONObject req = new JSONObject();
                            req.put("device_source", "ANDROID_800");
                            // force=true together with the missing expected_revision asks the
                            // server to accept this snapshot whatever revision it currently holds.
                            req.put("force", true);
                            req.put("workspace", exportWorkspaceJson(ctx, dbHelper));
                            final HttpResult res = httpPostJsonDetailed(baseUrl() + "/api/suite/workspace", tok, req.toString());
                            if (res.status >= 200 && res.status < 300 && res.body != null) {
                                JSONObject wr = new JSONObject(res.body);
                                JSONObject data = wr.optJSONObject("data");
                                if (data == null) data = wr;
                                // Without a revision in the reply the stored one is bumped by one;
                                // for example, local 4 becomes 5.
                                setLocalRevision(ctx, data.optInt("revision", getLocalRevision(ctx) + 1));
                            }
                            ctx.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    // Any 2xx status closes the dialog with a toast, even if the
                                    // body could not be read. Other statuses keep the dialog open
                                    // and show the code.
                                    if (res.status >= 200 && res.status < 300) {
                                        Toast.makeText(ctx, I18n.t(ctx, "فضای کاری کامل در ابر وزین ذخیره شد ✓", "Synced to Syvero Cloud ✓"), Toast.LENGTH_LONG).show();
                                        dlg.dismiss();
                                    } else statusTv.setText(I18n.t(ctx, "خطا در ذخیره‌سازی ابری (HTTP " + res.status + ")", "Upload failed (HTTP " + res.status + ")"));
                                }
                            });
                        } catch (Exception e) {
                            Log.w(TAG, "Manual push error: " + e.getMessage());
                            ctx.runOnUiThread(new Runnable() {
                                @Override public void run() { statusTv.setText(I18n.t(ctx, "خطا در ارتباط با سرور: ", "Sync error: ") + e.getMessage()); }
                            });
                        }
                    }
                });
            }
        });
        w.addView(pushBtn);

        // The pull button fetches and imports the remote snapshot without comparing revisions, so
        // it can replace newer local data with an older cloud copy.
        Button pullBtn = UiKit.outlineButton(ctx, I18n.tr(ctx,
            "⬇ دریافت آخرین اطلاعات از وب‌سایت / دسکتاپ ویندوز",
            "⬇ Pull Latest Data from Web / Windows",
            "⬇ استعادة أحدث البيانات من السحابة",
            "⬇ Загрузить свежие данные из Веб / ПК"), UiKit.secondaryAccent(ctx));
        pullBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String tok = SyveroIdAuthManager.getToken(ctx);
                statusTv.setText(I18n.t(ctx, "در حال دریافت از فضای ابری وزین...", "Downloading workspace from Syvero Cloud..."));
                SYNC_EXEC.execute(new Runnable() {
                    @Override public void run() {
                        try {
                            String body = httpGet(baseUrl() + "/api/suite/workspace", tok);
                            JSONObject data = new JSONObject(body);
                            JSONObject w = data.optJSONObject("data");
                            if (w == null) w = data;
                            // Only a reply marked exists with a workspace object is imported;
                            // otherwise the user is told no snapshot exists yet.
                            if (w.optBoolean("exists", false) && w.optJSONObject("workspace") != null) {
                                importWorkspaceJson(ctx, dbHelper, w.getJSONObject("workspace"));
                                // The stored revision becomes the cloud one, or 1 if the reply has
                                // none, even when that is lower than before.
                                setLocalRevision(ctx, w.optInt("revision", 1));
                                ctx.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        Toast.makeText(ctx, I18n.t(ctx, "اطلاعات وب/دسکتاپ با موفقیت در گوشی اعمال شد ✓", "Workspace synced from Syvero Cloud ✓"), Toast.LENGTH_LONG).show();
                                        dlg.dismiss();
                                        // The dialog closes before the shell is rebuilt, so the
                                        // rebuilt screens read the freshly imported tables.
                                        if (rebuilder != null) rebuilder.rebuildShell();
                                    }
                                });
                            } else {
                                ctx.runOnUiThread(new Runnable() {
                                    @Override public void run() { statusTv.setText(I18n.t(ctx, "هنوز نسخه‌ای در فضای ابری این حساب ذخیره نشده است.", "No cloud snapshot found for this account yet.")); }
                                });
                            }
                        } catch (Exception e) {
                            // Parse, network and database errors all reach this handler and show
                            // their message in the status line.
                            Log.w(TAG, "Manual pull error: " + e.getMessage());
                            ctx.runOnUiThread(new Runnable() {
                                @Override public void run() { statusTv.setText(I18n.t(ctx, "خطا در دریافت: ", "Pull error: ") + e.getMessage()); }
                            });
                        }
                    }
                });
            }
        });
        w.addView(pullBtn);
        dlg.show();
    }

    /** Full workspace snapshot of all company and personal tables. */
    public static JSONObject exportWorkspaceJson(Context ctx, LocalAccountingDb dbHelper) throws Exception {
        // Top-level keys are the snapshot header; importWorkspaceJson reads only
        // PersonalBaseCurrency back from them.
        JSONObject ws = new JSONObject();
        ws.put("SchemaVersion", 800);
        ws.put("PersonalBaseCurrency", I18n.getPersonalBaseCurrency(ctx));
        ws.put("Mode", UiKit.getWorkspaceMode(ctx));
        // Every table below is read through one readable database handle. Each cursor is closed
        // before the next query reuses c.
        ws.put("ActiveOrgId", dbHelper.getActiveOrgId());

        SQLiteDatabase d = dbHelper.getReadableDatabase();

        // Organizations
        JSONArray orgs = new JSONArray();
        // Organizations are exported in full, ordered by id. OpeningCash is taken from
        // dbHelper.getLiquidCashForOrg for each organization, not read from a column.
        Cursor c = d.rawQuery("SELECT id, name, country_code, base_currency, default_vat_rate, tax_reg_no FROM organizations ORDER BY id ASC", null);
        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            int orgId = c.getInt(0);
            o.put("Id", orgId);
            o.put("Name", c.getString(1));
            o.put("CountryCode", c.getString(2));
            o.put("BaseCurrency", c.getString(3));
            o.put("VatRate", c.getInt(4));
            o.put("TaxId", c.getString(5));
            o.put("OpeningCash", dbHelper.getLiquidCashForOrg(orgId));
            orgs.put(o);
        }
        c.close();
        ws.put("Organizations", orgs);

        // Accounts (COA)
        JSONArray accounts = new JSONArray();
        // Account codes pass through normalizeCoaCode on export and again on import, so both sides
        // carry the helper's form.
        c = d.rawQuery("SELECT org_id, code, name, type, currency FROM accounts ORDER BY org_id ASC, code ASC", null);
        while (c.moveToNext()) {
            JSONObject a = new JSONObject();
            a.put("OrgId", c.getInt(0));
            a.put("Code", LocalAccountingDb.normalizeCoaCode(c.getString(1)));
            a.put("Name", c.getString(2));
            a.put("Type", c.getString(3));
            a.put("Currency", c.getString(4));
            accounts.put(a);
        }
        c.close();
        ws.put("Accounts", accounts);

        // JournalEntries (all)
        JSONArray journalEntries = new JSONArray();
        // Every entry is exported, newest first. Import deletes the local journal and rebuilds it
        // from this list, so the whole journal survives a round trip.
        c = d.rawQuery("SELECT entry_no, org_id, effective_date, posting_kind, summary, is_reversed, cloud_synced FROM journal_entries ORDER BY entry_no DESC", null);
        while (c.moveToNext()) {
            long entryNo = c.getLong(0);
            int orgId = c.getInt(1);
            JSONObject ent = new JSONObject();
            ent.put("EntryNo", entryNo);
            ent.put("OrgId", orgId);
            ent.put("Date", c.getString(2));
            ent.put("Kind", c.getString(3));
            ent.put("Summary", c.getString(4));
            ent.put("IsReversed", c.getInt(5) == 1);
            ent.put("CloudSynced", c.getInt(6) == 1);
            // Lines for this entry
            JSONArray lines = new JSONArray();
            // One extra query per entry; lines are matched on both org_id and entry_no and kept in
            // their insertion order by id.
            Cursor lc = d.rawQuery(
                "SELECT account_code, account_name, party_name, debit, credit, description FROM journal_lines WHERE org_id = ? AND entry_no = ? ORDER BY id ASC",
                new String[]{String.valueOf(orgId), String.valueOf(entryNo)});
            while (lc.moveToNext()) {
                JSONObject ln = new JSONObject();
                ln.put("AccountCode", LocalAccountingDb.normalizeCoaCode(lc.getString(0)));
                ln.put("AccountName", lc.getString(1));
                ln.put("PartyName", lc.getString(2));
                // Amounts are read as long integers, so no fractional amounts are carried for
                // debits or credits.
                ln.put("Debit", lc.getLong(3));
                ln.put("Credit", lc.getLong(4));
                ln.put("Description", lc.getString(5));
                lines.put(ln);
            }
            lc.close();
            ent.put("Lines", lines);
            journalEntries.put(ent);
        }
        c.close();
        ws.put("JournalEntries", journalEntries);

        // Invoices (all)
        JSONArray invoices = new JSONArray();
        // Every invoice, newest first, as import replaces the whole table. Column positions are used below, so the SELECT list
        // and the getX indexes must change together.
        c = d.rawQuery("SELECT invoice_no, org_id, kind, date, due_date, party_name, item_name, quantity, unit_price, discount_amount, tax_amount, total_amount, paid_amount, linked_entry_no, moadian_tax_no, items_json FROM invoices ORDER BY invoice_no DESC", null);
        while (c.moveToNext()) {
            JSONObject inv = new JSONObject();
            long tot = c.getLong(11);
            long paid = c.getLong(12);
            inv.put("InvoiceNo", c.getInt(0));
            inv.put("OrgId", c.getInt(1));
            inv.put("Kind", c.getString(2));
            inv.put("Date", c.getString(3));
            // A null due_date falls back to the invoice date: the expression switches the column
            // index from 4 to 3.
            inv.put("DueDate", c.getString(c.getString(4) == null ? 3 : 4));
            inv.put("PartyName", c.getString(5));
            inv.put("ItemName", c.getString(6));
            inv.put("Quantity", c.getInt(7));
            inv.put("UnitPrice", c.getLong(8));
            inv.put("TotalDiscount", c.getLong(9));
            inv.put("TaxAmount", c.getLong(10));
            inv.put("TotalAmount", tot);
            inv.put("PaidAmount", paid);
            inv.put("LinkedEntryNo", c.getLong(13));
            // A null tax number is sent as an empty string rather than JSON null.
            inv.put("TaxNo", c.getString(14) == null ? "" : c.getString(14));
            // Example: total 1000 and paid 1000 on a SALES invoice give Settled true; the same
            // numbers on a PROFORMA invoice give false.
            inv.put("Settled", paid >= tot && !"PROFORMA".equals(c.getString(2)));
            String itemsJson = c.getString(15);
            // items_json is embedded as a real array only when it looks like one and parses. A bad
            // value is logged and the Items key left out; it does not abort the export.
            if (itemsJson != null && itemsJson.startsWith("[")) {
                try { inv.put("Items", new JSONArray(itemsJson)); }
                catch (Exception e) { Log.w(TAG, "Bad items_json: " + e.getMessage()); }
            }
            invoices.put(inv);
        }
        c.close();
        ws.put("Invoices", invoices);

        // Cheques (all)
        JSONArray cheques = new JSONArray();
        // Every cheque by id, newest first.
        c = d.rawQuery("SELECT id, org_id, cheque_no, sayyadi_id, kind, party_name, bank_name, due_date, amount, status, endorsed_to FROM cheques ORDER BY id DESC", null);
        while (c.moveToNext()) {
            JSONObject chk = new JSONObject();
            chk.put("Id", c.getInt(0));
            chk.put("OrgId", c.getInt(1));
            chk.put("ChequeNo", c.getString(2));
            chk.put("SayyadiId", c.getString(3));
            chk.put("Kind", c.getString(4));
            chk.put("PartyName", c.getString(5));
            chk.put("BankName", c.getString(6));
            chk.put("DueDate", c.getString(7));
            chk.put("Amount", c.getLong(8));
            chk.put("Status", c.getString(9));
            chk.put("EndorsedTo", c.getString(10));
            cheques.put(chk);
        }
        c.close();
        ws.put("Cheques", cheques);

        // Inventory
        JSONArray inventory = new JSONArray();
        // All inventory rows are exported, sorted by code across every organization.
        c = d.rawQuery("SELECT org_id, code, name, kind, unit, quantity, min_stock, unit_cost, sale_price FROM inventory_items ORDER BY code ASC", null);
        while (c.moveToNext()) {
            JSONObject it = new JSONObject();
            it.put("OrgId", c.getInt(0));
            it.put("Code", c.getString(1));
            it.put("Name", c.getString(2));
            it.put("Kind", c.getString(3));
            it.put("Unit", c.getString(4));
            it.put("Quantity", c.getInt(5));
            it.put("MinStock", c.getInt(6));
            it.put("UnitCost", c.getLong(7));
            it.put("SalePrice", c.getLong(8));
            inventory.put(it);
        }
        c.close();
        ws.put("Inventory", inventory);

        // Parties
        JSONArray parties = new JSONArray();
        // Parties are exported in full. Import deletes the local table and rebuilds it from this
        // list.
        c = d.rawQuery("SELECT org_id, code, name, kind, phone, national_id, credit_limit, notes FROM parties ORDER BY id ASC", null);
        while (c.moveToNext()) {
            JSONObject p = new JSONObject();
            p.put("OrgId", c.getInt(0));
            p.put("Code", c.getString(1));
            p.put("Name", c.getString(2));
            p.put("Kind", c.getString(3));
            p.put("Phone", c.getString(4));
            p.put("NationalId", c.getString(5));
            p.put("CreditLimit", c.getLong(6));
            p.put("Notes", c.getString(7));
            parties.put(p);
        }
        c.close();
        ws.put("Parties", parties);

        // Payroll Runs (all)
        JSONArray payroll = new JSONArray();
        // Every payroll run by id, newest first.
        c = d.rawQuery("SELECT org_id, period_label, employee_name, gross_amount, deduction_amount, net_amount, linked_entry_no FROM payroll_runs ORDER BY id DESC", null);
        while (c.moveToNext()) {
            JSONObject pr = new JSONObject();
            pr.put("OrgId", c.getInt(0));
            pr.put("Period", c.getString(1));
            pr.put("EmployeeName", c.getString(2));
            pr.put("Gross", c.getLong(3));
            pr.put("Deduction", c.getLong(4));
            pr.put("Net", c.getLong(5));
            pr.put("LinkedEntryNo", c.getLong(6));
            payroll.put(pr);
        }
        c.close();
        ws.put("PayrollRuns", payroll);

        // Fixed Assets
        JSONArray assets = new JSONArray();
        // All fixed assets, sorted by organization and then code.
        c = d.rawQuery("SELECT org_id, code, name, cost, salvage, life_months, accumulated_dep FROM fixed_assets ORDER BY org_id ASC, code ASC", null);
        while (c.moveToNext()) {
            JSONObject fa = new JSONObject();
            fa.put("OrgId", c.getInt(0));
            fa.put("Code", c.getString(1));
            fa.put("Name", c.getString(2));
            fa.put("Cost", c.getLong(3));
            fa.put("Salvage", c.getLong(4));
            fa.put("LifeMonths", c.getInt(5));
            fa.put("AccumulatedDep", c.getLong(6));
            assets.put(fa);
        }
        c.close();
        ws.put("FixedAssets", assets);

        // Treasury Receipts (all)
        JSONArray treasury = new JSONArray();
        // Every treasury receipt, newest first. Bank codes go through the same normalizeCoaCode
        // step as account codes.
        c = d.rawQuery("SELECT org_id, date, kind, party_name, bank_code, bank_name, amount, ref_no, notes, linked_entry_no FROM treasury_receipts ORDER BY id DESC", null);
        while (c.moveToNext()) {
            JSONObject t = new JSONObject();
            t.put("OrgId", c.getInt(0));
            t.put("Date", c.getString(1));
            t.put("Kind", c.getString(2));
            t.put("PartyName", c.getString(3));
            t.put("BankCode", LocalAccountingDb.normalizeCoaCode(c.getString(4)));
            t.put("BankName", c.getString(5));
            t.put("Amount", c.getLong(6));
            t.put("RefNo", c.getString(7));
            t.put("Notes", c.getString(8));
            t.put("LinkedEntryNo", c.getLong(9));
            treasury.put(t);
        }
        c.close();
        ws.put("TreasuryReceipts", treasury);

        // Personal finance modules
        JSONArray pwallets = new JSONArray();
        // Personal tables have no org_id and are exported once, independent of the active
        // organization.
        c = d.rawQuery("SELECT name, currency, opening_balance FROM personal_wallets ORDER BY id ASC", null);
        while (c.moveToNext()) {
            JSONObject w = new JSONObject();
            w.put("Name", c.getString(0));
            w.put("Currency", c.getString(1));
            w.put("OpeningBalance", c.getLong(2));
            pwallets.put(w);
        }
        c.close();
        ws.put("PersonalWallets", pwallets);

        JSONArray ptxns = new JSONArray();
        // Every personal transaction, newest first; null tags and notes become empty strings.
        c = d.rawQuery("SELECT id, date, kind, wallet_name, category, amount, currency, project_tag, note FROM personal_transactions ORDER BY id DESC", null);
        while (c.moveToNext()) {
            JSONObject t = new JSONObject();
            t.put("Id", c.getInt(0));
            t.put("Date", c.getString(1));
            t.put("Kind", c.getString(2));
            t.put("WalletName", c.getString(3));
            t.put("Category", c.getString(4));
            t.put("Amount", c.getLong(5));
            t.put("Currency", c.getString(6));
            t.put("ProjectTag", c.getString(7) == null ? "" : c.getString(7));
            t.put("Note", c.getString(8) == null ? "" : c.getString(8));
            ptxns.put(t);
        }
        c.close();
        ws.put("PersonalTransactions", ptxns);

        JSONArray pinvest = new JSONArray();
        c = d.rawQuery("SELECT asset, qty, avg_buy_toman, note FROM personal_investments ORDER BY id ASC", null);
        while (c.moveToNext()) {
            JSONObject holding = new JSONObject();
            holding.put("Asset", c.getString(0));
            // Quantity is read as a double, the only fractional amount in the snapshot.
            holding.put("Qty", c.getDouble(1));
            holding.put("AvgBuyToman", c.getLong(2));
            holding.put("Note", c.getString(3));
            pinvest.put(holding);
        }
        c.close();
        ws.put("InvestmentHoldings", pinvest);

        JSONArray psplit = new JSONArray();
        c = d.rawQuery("SELECT id, title, total_amount, currency, members_csv, settled FROM personal_split_expenses ORDER BY id DESC", null);
        while (c.moveToNext()) {
            JSONObject split = new JSONObject();
            split.put("Id", c.getInt(0));
            split.put("Title", c.getString(1));
            split.put("TotalAmount", c.getLong(2));
            split.put("Currency", c.getString(3));
            JSONArray members = new JSONArray();
            String csv = c.getString(4);
            // Members are split on both the Latin comma and the Arabic comma (U+060C), trimmed,
            // and blank parts dropped. For example "a, b،c" gives ["a","b","c"].
            for (String part : csv.split("[,\u060c]")) {
                if (!part.trim().isEmpty()) members.put(part.trim());
            }
            split.put("Members", members);
            split.put("Settled", c.getInt(5) == 1);
            psplit.put(split);
        }
        c.close();
        ws.put("SplitExpenses", psplit);

        JSONArray psavings = new JSONArray();
        c = d.rawQuery("SELECT id, name, target_amount, saved_amount, currency, target_date, color_hex FROM personal_savings_boxes ORDER BY id ASC", null);
        while (c.moveToNext()) {
            JSONObject box = new JSONObject();
            box.put("Id", c.getInt(0));
            box.put("Name", c.getString(1));
            box.put("TargetAmount", c.getLong(2));
            box.put("SavedAmount", c.getLong(3));
            box.put("Currency", c.getString(4));
            box.put("TargetDate", c.getString(5));
            box.put("ColorHex", c.getString(6));
            psavings.put(box);
        }
        c.close();
        ws.put("SavingsBoxes", psavings);

        JSONArray ploans = new JSONArray();
        c = d.rawQuery("SELECT id, title, bank_name, principal_amount, total_payback, installment_amount, total_installments, paid_installments, currency, next_due_date, wallet_name FROM personal_bank_loans ORDER BY id ASC", null);
        while (c.moveToNext()) {
            JSONObject loan = new JSONObject();
            loan.put("Id", c.getInt(0));
            loan.put("Title", c.getString(1));
            loan.put("BankName", c.getString(2));
            loan.put("Principal", c.getLong(3));
            loan.put("TotalPayback", c.getLong(4));
            loan.put("InstallmentAmount", c.getLong(5));
            loan.put("TotalInstallments", c.getInt(6));
            loan.put("PaidInstallments", c.getInt(7));
            loan.put("Currency", c.getString(8));
            loan.put("NextDueDate", c.getString(9));
            loan.put("WalletName", c.getString(10));
            ploans.put(loan);
        }
        c.close();
        ws.put("BankLoans", ploans);

        JSONArray pbudgets = new JSONArray();
        c = d.rawQuery("SELECT category, monthly_limit, currency FROM personal_category_budgets ORDER BY id ASC", null);
        while (c.moveToNext()) {
            JSONObject budget = new JSONObject();
            budget.put("Category", c.getString(0));
            budget.put("MonthlyLimit", c.getLong(1));
            budget.put("Currency", c.getString(2));
            pbudgets.put(budget);
        }
        c.close();
        ws.put("CategoryBudgets", pbudgets);

        JSONArray pobl = new JSONArray();
        // Obligations are exported in full, newest first by id.
        c = d.rawQuery("SELECT id, kind, title, counterparty, amount, currency, due_date, status, note FROM personal_obligations ORDER BY id DESC", null);
        while (c.moveToNext()) {
            JSONObject ob = new JSONObject();
            ob.put("Id", c.getInt(0));
            ob.put("Kind", c.getString(1));
            ob.put("Title", c.getString(2));
            ob.put("Counterparty", c.getString(3));
            ob.put("Amount", c.getLong(4));
            ob.put("Currency", c.getString(5));
            ob.put("DueDate", c.getString(6));
            ob.put("Status", c.getString(7));
            ob.put("Note", c.getString(8));
            pobl.put(ob);
        }
        c.close();
        ws.put("PersonalObligations", pobl);

        return ws;
    }

    /**
     * Writes a snapshot into the local database inside one transaction, so a thrown SQL error
     * rolls back every table change. Most tables are emptied and refilled; organizations and
     * accounts are upserted. A table is left alone when its key is missing. Import order does not
     * follow foreign keys, and missing fields get fixed defaults.
     */
    public static void importWorkspaceJson(Context ctx, LocalAccountingDb dbHelper, JSONObject ws) {
        String personalBaseCurrency = ws.optString("PersonalBaseCurrency", "");
        // The base currency is saved before the transaction starts, so it stays changed even if
        // the table writes later roll back. An empty value keeps the current setting.
        if (!personalBaseCurrency.isEmpty()) I18n.setPersonalBaseCurrency(ctx, personalBaseCurrency);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Everything up to setTransactionSuccessful commits together; leaving the try by an
        // exception makes endTransaction roll back.
        db.beginTransaction();
        try {
            // Organizations
            JSONArray orgs = ws.optJSONArray("Organizations");
            // Organizations are touched only when the array is non-empty, so a snapshot with an
            // empty list does not wipe the local companies.
            if (orgs != null && orgs.length() > 0) {
                Set<Integer> cloudOrgIds = new HashSet<>();
                for (int i = 0; i < orgs.length(); i++) {
                    JSONObject o = orgs.optJSONObject(i);
                    if (o == null) continue;
                    // A missing Id falls back to position plus one, so the first entry becomes
                    // organization 1.
                    int id = o.optInt("Id", i + 1);
                    cloudOrgIds.add(id);
                    String cc = o.optString("CountryCode", "IR");
                    ContentValues v = new ContentValues();
                    v.put("id", id);
                    // The code column is derived from the id, for example "ORG-3"; an exported
                    // code is not read because export does not send one.
                    v.put("code", "ORG-" + id);
                    v.put("name", o.optString("Name", "Company " + id));
                    v.put("country_code", cc);
                    v.put("base_currency", o.optString("BaseCurrency", "IRR"));
                    // Only country IR, which is also what a missing country code defaults to, gets
                    // a JALALI calendar; every other country is GREGORIAN.
                    v.put("calendar_type", "IR".equalsIgnoreCase(cc) ? "JALALI" : "GREGORIAN");
                    v.put("default_vat_rate", o.optInt("VatRate", 10));
                    v.put("tax_reg_no", o.optString("TaxId", ""));
                    v.put("is_active", 1);
                    // CONFLICT_REPLACE deletes and reinserts a row that clashes on a unique key,
                    // so an existing organization with the same id is overwritten.
                    db.insertWithOnConflict("organizations", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
                if (!cloudOrgIds.isEmpty()) {
                    StringBuilder idList = new StringBuilder();
                    for (int id : cloudOrgIds) { if (idList.length() > 0) idList.append(","); idList.append(id); }
                    // Removes local organizations the snapshot does not list; ids {1,3} give "NOT
                    // IN (1,3)". The ids are integers, so the concatenated list holds only digits
                    // and commas.
                    db.execSQL("DELETE FROM organizations WHERE id NOT IN (" + idList + ")");
                }
            }

            // Accounts (COA)
            JSONArray accounts = ws.optJSONArray("Accounts");
            // Accounts are upserted without a prior delete, so local accounts missing from the
            // snapshot are kept.
            if (accounts != null && accounts.length() > 0) {
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject a = accounts.optJSONObject(i);
                    if (a == null) continue;
                    String code = LocalAccountingDb.normalizeCoaCode(a.optString("Code", ""));
                    // Entries whose normalized code is empty are skipped instead of being stored
                    // with a blank key.
                    if (code.isEmpty()) continue;
                    ContentValues v = new ContentValues();
                    v.put("org_id", a.optInt("OrgId", 1));
                    v.put("code", code);
                    v.put("name", a.optString("Name", code));
                    v.put("type", a.optString("Type", "ASSET"));
                    v.put("currency", a.optString("Currency", "IRR"));
                    db.insertWithOnConflict("accounts", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            // JournalEntries: the cloud copy replaces the entire local journal
            JSONArray journalEntries = ws.optJSONArray("JournalEntries");
            // The journal is replaced only when the snapshot holds at least one entry. Lines are
            // deleted first, then entries, and both are refilled in the loop.
            if (journalEntries != null && journalEntries.length() > 0) {
                db.execSQL("DELETE FROM journal_lines");
                db.execSQL("DELETE FROM journal_entries");
                // Exported newest first, so import from the end to insert oldest first
                for (int i = journalEntries.length() - 1; i >= 0; i--) {
                    JSONObject ent = journalEntries.optJSONObject(i);
                    if (ent == null) continue;
                    int orgId = ent.optInt("OrgId", 1);
                    long cloudEntryNo = ent.optLong("EntryNo", 0);

                    ContentValues ev = new ContentValues();
                    // When the snapshot gives a positive entry number it is kept, so links such as
                    // LinkedEntryNo on invoices still point at the right entry.
                    if (cloudEntryNo > 0) ev.put("entry_no", cloudEntryNo);
                    ev.put("org_id", orgId);
                    ev.put("effective_date", ent.optString("Date", PersianUtils.todayIso()));
                    ev.put("posting_kind", ent.optString("Kind", "JOURNAL"));
                    ev.put("summary", ent.optString("Summary", ""));
                    ev.put("is_reversed", ent.optBoolean("IsReversed", false) ? 1 : 0);
                    ev.put("cloud_synced", ent.optBoolean("CloudSynced", false) ? 1 : 0);
                    long entryNo = db.insertWithOnConflict("journal_entries", null, ev, SQLiteDatabase.CONFLICT_REPLACE);
                    // Without a cloud number, the value returned by the insert (the new row id, or
                    // -1 on failure) links the lines to the entry.
                    if (cloudEntryNo > 0) entryNo = cloudEntryNo;

                    JSONArray lines = ent.optJSONArray("Lines");
                    if (lines != null) {
                        for (int j = 0; j < lines.length(); j++) {
                            JSONObject ln = lines.optJSONObject(j);
                            if (ln == null) continue;
                            ContentValues lv = new ContentValues();
                            lv.put("org_id", orgId);
                            lv.put("entry_no", entryNo);
                            // A line without an account code is filed under the default code
                            // "1201" after normalization.
                            lv.put("account_code", LocalAccountingDb.normalizeCoaCode(ln.optString("AccountCode", "1201")));
                            lv.put("account_name", ln.optString("AccountName", ""));
                            lv.put("party_name", ln.optString("PartyName", ""));
                            lv.put("debit", ln.optLong("Debit", 0));
                            lv.put("credit", ln.optLong("Credit", 0));
                            lv.put("description", ln.optString("Description", ""));
                            db.insert("journal_lines", null, lv);
                        }
                    }
                }
            }

            // Parties
            if (ws.has("Parties") && ws.optJSONArray("Parties") != null) {
                JSONArray parties = ws.optJSONArray("Parties");
                db.execSQL("DELETE FROM parties");
                for (int i = 0; i < parties.length(); i++) {
                    JSONObject p = parties.optJSONObject(i);
                    if (p == null) continue;
                    String name = p.optString("Name", "").trim();
                    // Parties with a blank name are skipped. A missing code is generated from
                    // position, for example index 0 gives "P-1001".
                    if (name.isEmpty()) continue;
                    ContentValues v = new ContentValues();
                    v.put("org_id", p.optInt("OrgId", 1));
                    v.put("code", p.optString("Code", "P-" + (1000 + i + 1)));
                    v.put("name", name);
                    v.put("kind", p.optString("Kind", "CUSTOMER"));
                    v.put("phone", p.optString("Phone", ""));
                    v.put("national_id", p.optString("NationalId", ""));
                    v.put("credit_limit", p.optLong("CreditLimit", 0));
                    v.put("notes", p.optString("Notes", ""));
                    db.insertWithOnConflict("parties", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            // Inventory
            if (ws.has("Inventory") && ws.optJSONArray("Inventory") != null) {
                JSONArray inv = ws.optJSONArray("Inventory");
                // Inventory is emptied and refilled; missing codes become "SKU-101", "SKU-102" and
                // so on by position.
                db.execSQL("DELETE FROM inventory_items");
                for (int i = 0; i < inv.length(); i++) {
                    JSONObject it = inv.optJSONObject(i);
                    if (it == null) continue;
                    ContentValues v = new ContentValues();
                    v.put("org_id", it.optInt("OrgId", 1));
                    v.put("code", it.optString("Code", "SKU-" + (100 + i + 1)));
                    v.put("name", it.optString("Name", "Item"));
                    v.put("kind", it.optString("Kind", "GOODS"));
                    v.put("unit", it.optString("Unit", "عدد"));
                    v.put("quantity", it.optInt("Quantity", 0));
                    v.put("min_stock", it.optInt("MinStock", 2));
                    v.put("unit_cost", it.optLong("UnitCost", 0));
                    v.put("sale_price", it.optLong("SalePrice", 0));
                    db.insertWithOnConflict("inventory_items", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            // Invoices
            if (ws.has("Invoices") && ws.optJSONArray("Invoices") != null) {
                // Invoices are read from the end of the array, so oldest first, matching the
                // newest-first export order.
                JSONArray invs = ws.optJSONArray("Invoices");
                db.execSQL("DELETE FROM invoices");
                for (int i = invs.length() - 1; i >= 0; i--) {
                    JSONObject iv = invs.optJSONObject(i);
                    if (iv == null) continue;
                    long tot = iv.optLong("TotalAmount", 0);
                    boolean cloudSettled = iv.optBoolean("Settled", false);
                    // PaidAmount wins when present. Without it, Settled decides: a settled 500
                    // invoice gets paid 500, an unsettled one 0.
                    long paid = iv.has("PaidAmount") ? iv.optLong("PaidAmount", 0)
                        : (cloudSettled ? tot : 0);
                    ContentValues v = new ContentValues();
                    // Only a positive invoice number is written; otherwise the database assigns
                    // one.
                    if (iv.optInt("InvoiceNo", 0) > 0) v.put("invoice_no", iv.optInt("InvoiceNo"));
                    v.put("org_id", iv.optInt("OrgId", 1));
                    v.put("kind", iv.optString("Kind", "SALES"));
                    v.put("date", iv.optString("Date", PersianUtils.todayIso()));
                    v.put("due_date", iv.optString("DueDate", PersianUtils.todayIso()));
                    v.put("party_name", iv.optString("PartyName", ""));
                    v.put("item_name", iv.optString("ItemName", "خدمات"));
                    // Quantity is raised to at least 1, and a missing unit price falls back to the
                    // invoice total.
                    v.put("quantity", Math.max(1, iv.optInt("Quantity", 1)));
                    v.put("unit_price", iv.optLong("UnitPrice", tot));
                    v.put("discount_amount", iv.optLong("TotalDiscount", 0));
                    v.put("tax_amount", iv.optLong("TaxAmount", 0));
                    v.put("total_amount", tot);
                    v.put("paid_amount", paid);
                    // payment_method is not exported, so it is rebuilt from Settled: BANK when
                    // settled, CREDIT otherwise.
                    v.put("payment_method", cloudSettled ? "BANK" : "CREDIT");
                    v.put("linked_entry_no", iv.optLong("LinkedEntryNo", 0));
                    v.put("moadian_tax_no", iv.optString("TaxNo", ""));
                    JSONArray itemsArr = iv.optJSONArray("Items");
                    // A missing Items array is stored as an empty string, which export later skips
                    // because it does not start with "[".
                    v.put("items_json", itemsArr != null ? itemsArr.toString() : "");
                    db.insertWithOnConflict("invoices", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            // Cheques
            if (ws.has("Cheques") && ws.optJSONArray("Cheques") != null) {
                JSONArray chqs = ws.optJSONArray("Cheques");
                // Cheques are rebuilt oldest first. The exported Id is not written, so rows
                // receive new ids.
                db.execSQL("DELETE FROM cheques");
                for (int i = chqs.length() - 1; i >= 0; i--) {
                    JSONObject c = chqs.optJSONObject(i);
                    if (c == null) continue;
                    ContentValues v = new ContentValues();
                    v.put("org_id", c.optInt("OrgId", 1));
                    v.put("cheque_no", c.optString("ChequeNo", ""));
                    v.put("sayyadi_id", c.optString("SayyadiId", ""));
                    v.put("kind", c.optString("Kind", "RECEIVED"));
                    v.put("party_name", c.optString("PartyName", ""));
                    v.put("bank_name", c.optString("BankName", ""));
                    v.put("due_date", c.optString("DueDate", PersianUtils.todayIso()));
                    v.put("amount", c.optLong("Amount", 0));
                    v.put("status", c.optString("Status", "IN_PROGRESS"));
                    v.put("endorsed_to", c.optString("EndorsedTo", ""));
                    db.insert("cheques", null, v);
                }
            }

            // Payroll Runs
            if (ws.has("PayrollRuns") && ws.optJSONArray("PayrollRuns") != null) {
                JSONArray payroll = ws.optJSONArray("PayrollRuns");
                // Payroll runs are replaced the same way, read back to front so the oldest run is
                // inserted first.
                db.execSQL("DELETE FROM payroll_runs");
                for (int i = payroll.length() - 1; i >= 0; i--) {
                    JSONObject pr = payroll.optJSONObject(i);
                    if (pr == null) continue;
                    ContentValues v = new ContentValues();
                    v.put("org_id", pr.optInt("OrgId", 1));
                    v.put("period_label", pr.optString("Period", ""));
                    v.put("employee_name", pr.optString("EmployeeName", ""));
                    v.put("gross_amount", pr.optLong("Gross", 0));
                    v.put("deduction_amount", pr.optLong("Deduction", 0));
                    v.put("net_amount", pr.optLong("Net", 0));
                    v.put("linked_entry_no", pr.optLong("LinkedEntryNo", 0));
                    db.insert("payroll_runs", null, v);
                }
            }

            // Fixed Assets
            if (ws.has("FixedAssets") && ws.optJSONArray("FixedAssets") != null) {
                JSONArray assets = ws.optJSONArray("FixedAssets");
                // Fixed assets are refilled front to back; life_months is kept at 1 or more, and a
                // missing value defaults to 36.
                db.execSQL("DELETE FROM fixed_assets");
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject fa = assets.optJSONObject(i);
                    if (fa == null) continue;
                    ContentValues v = new ContentValues();
                    v.put("org_id", fa.optInt("OrgId", 1));
                    v.put("code", fa.optString("Code", "FA-" + (100 + i + 1)));
                    v.put("name", fa.optString("Name", "Asset"));
                    v.put("cost", fa.optLong("Cost", 0));
                    v.put("salvage", fa.optLong("Salvage", 0));
                    v.put("life_months", Math.max(1, fa.optInt("LifeMonths", 36)));
                    v.put("accumulated_dep", fa.optLong("AccumulatedDep", 0));
                    db.insertWithOnConflict("fixed_assets", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            // Treasury Receipts
            if (ws.has("TreasuryReceipts") && ws.optJSONArray("TreasuryReceipts") != null) {
                JSONArray treasury = ws.optJSONArray("TreasuryReceipts");
                // Treasury receipts are rebuilt oldest first; bank codes are normalized, with
                // "1201" when missing.
                db.execSQL("DELETE FROM treasury_receipts");
                for (int i = treasury.length() - 1; i >= 0; i--) {
                    JSONObject t = treasury.optJSONObject(i);
                    if (t == null) continue;
                    ContentValues v = new ContentValues();
                    v.put("org_id", t.optInt("OrgId", 1));
                    v.put("date", t.optString("Date", PersianUtils.todayIso()));
                    v.put("kind", t.optString("Kind", "RECEIPT"));
                    v.put("party_name", t.optString("PartyName", ""));
                    v.put("bank_code", LocalAccountingDb.normalizeCoaCode(t.optString("BankCode", "1201")));
                    v.put("bank_name", t.optString("BankName", ""));
                    v.put("amount", t.optLong("Amount", 0));
                    v.put("ref_no", t.optString("RefNo", ""));
                    v.put("notes", t.optString("Notes", ""));
                    v.put("linked_entry_no", t.optLong("LinkedEntryNo", 0));
                    db.insert("treasury_receipts", null, v);
                }
            }

            // --- Personal modules ---
            JSONArray pwallets = ws.optJSONArray("PersonalWallets");
            // Wallets, like organizations, are replaced only when the array is non-empty, so an
            // empty list leaves the local wallets in place.
            if (pwallets != null && pwallets.length() > 0) {
                db.execSQL("DELETE FROM personal_wallets");
                for (int i = 0; i < pwallets.length(); i++) {
                    JSONObject w = pwallets.optJSONObject(i);
                    if (w == null) continue;
                    ContentValues v = new ContentValues();
                    v.put("name", w.optString("Name", "Wallet " + (i + 1)));
                    v.put("currency", w.optString("Currency", "TOMAN"));
                    v.put("opening_balance", w.optLong("OpeningBalance", 0));
                    db.insertWithOnConflict("personal_wallets", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            // Personal transactions are refilled oldest first. The exported Id is not written, so
            // new ids are assigned.
            if (ws.has("PersonalTransactions") && ws.optJSONArray("PersonalTransactions") != null) {
                JSONArray txns = ws.optJSONArray("PersonalTransactions");
                db.execSQL("DELETE FROM personal_transactions");
                for (int i = txns.length() - 1; i >= 0; i--) {
                    JSONObject t = txns.optJSONObject(i);
                    if (t == null) continue;
                    ContentValues v = new ContentValues();
                    v.put("date", t.optString("Date", PersianUtils.todayIso()));
                    v.put("kind", t.optString("Kind", "EXPENSE"));
                    v.put("wallet_name", t.optString("WalletName", ""));
                    v.put("category", t.optString("Category", ""));
                    v.put("amount", t.optLong("Amount", 0));
                    v.put("currency", t.optString("Currency", "TOMAN"));
                    v.put("project_tag", t.optString("ProjectTag", ""));
                    v.put("note", t.optString("Note", ""));
                    db.insert("personal_transactions", null, v);
                }
            }

            if (ws.has("InvestmentHoldings") && ws.optJSONArray("InvestmentHoldings") != null) {
                JSONArray inv = ws.optJSONArray("InvestmentHoldings");
                // Holdings keep fractional quantities through optDouble.
                db.execSQL("DELETE FROM personal_investments");
                for (int i = 0; i < inv.length(); i++) {
                    JSONObject h = inv.optJSONObject(i);
                    if (h == null) continue;
                    ContentValues v = new ContentValues();
                    v.put("asset", h.optString("Asset", "GOLD18"));
                    v.put("qty", h.optDouble("Qty", 0));
                    v.put("avg_buy_toman", h.optLong("AvgBuyToman", 0));
                    v.put("note", h.optString("Note", ""));
                    db.insert("personal_investments", null, v);
                }
            }

            if (ws.has("SplitExpenses") && ws.optJSONArray("SplitExpenses") != null) {
                JSONArray splits = ws.optJSONArray("SplitExpenses");
                db.execSQL("DELETE FROM personal_split_expenses");
                for (int i = splits.length() - 1; i >= 0; i--) {
                    JSONObject s = splits.optJSONObject(i);
                    if (s == null) continue;
                    JSONArray members = s.optJSONArray("Members");
                    // Members are joined with an Arabic comma and a space; export splits on that
                    // comma, so the list round-trips.
                    StringBuilder csv = new StringBuilder();
                    if (members != null) {
                        for (int j = 0; j < members.length(); j++) {
                            if (j > 0) csv.append("، ");
                            csv.append(members.optString(j, ""));
                        }
                    }
                    ContentValues v = new ContentValues();
                    v.put("title", s.optString("Title", ""));
                    v.put("total_amount", s.optLong("TotalAmount", 0));
                    v.put("currency", s.optString("Currency", "TOMAN"));
                    v.put("members_csv", csv.toString());
                    v.put("settled", s.optBoolean("Settled", false) ? 1 : 0);
                    db.insert("personal_split_expenses", null, v);
                }
            }

            if (ws.has("SavingsBoxes") && ws.optJSONArray("SavingsBoxes") != null) {
                JSONArray boxes = ws.optJSONArray("SavingsBoxes");
                db.execSQL("DELETE FROM personal_savings_boxes");
                for (int i = 0; i < boxes.length(); i++) {
                    JSONObject b = boxes.optJSONObject(i);
                    if (b == null) continue;
                    ContentValues v = new ContentValues();
                    v.put("name", b.optString("Name", "Box " + (i + 1)));
                    // Target amount is raised to at least 1, and a missing colour gets a fixed
                    // default.
                    v.put("target_amount", Math.max(1, b.optLong("TargetAmount", 1)));
                    v.put("saved_amount", b.optLong("SavedAmount", 0));
                    v.put("currency", b.optString("Currency", "TOMAN"));
                    v.put("target_date", b.optString("TargetDate", ""));
                    v.put("color_hex", b.optString("ColorHex", "#C2FB51"));
                    db.insertWithOnConflict("personal_savings_boxes", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            if (ws.has("BankLoans") && ws.optJSONArray("BankLoans") != null) {
                JSONArray loans = ws.optJSONArray("BankLoans");
                db.execSQL("DELETE FROM personal_bank_loans");
                for (int i = 0; i < loans.length(); i++) {
                    JSONObject l = loans.optJSONObject(i);
                    if (l == null) continue;
                    ContentValues v = new ContentValues();
                    v.put("title", l.optString("Title", "Loan"));
                    v.put("bank_name", l.optString("BankName", ""));
                    v.put("principal_amount", l.optLong("Principal", 0));
                    v.put("total_payback", l.optLong("TotalPayback", 0));
                    // Installment amount and installment count are each forced to 1 or more; a
                    // missing count defaults to 12.
                    v.put("installment_amount", Math.max(1, l.optLong("InstallmentAmount", 1)));
                    v.put("total_installments", Math.max(1, l.optInt("TotalInstallments", 12)));
                    v.put("paid_installments", l.optInt("PaidInstallments", 0));
                    v.put("currency", l.optString("Currency", "TOMAN"));
                    v.put("next_due_date", l.optString("NextDueDate", PersianUtils.todayIso()));
                    v.put("wallet_name", l.optString("WalletName", ""));
                    db.insert("personal_bank_loans", null, v);
                }
            }

            if (ws.has("CategoryBudgets") && ws.optJSONArray("CategoryBudgets") != null) {
                JSONArray budgets = ws.optJSONArray("CategoryBudgets");
                db.execSQL("DELETE FROM personal_category_budgets");
                for (int i = 0; i < budgets.length(); i++) {
                    JSONObject b = budgets.optJSONObject(i);
                    if (b == null) continue;
                    ContentValues v = new ContentValues();
                    v.put("category", b.optString("Category", ""));
                    // Monthly limits are kept at 1 or more.
                    v.put("monthly_limit", Math.max(1, b.optLong("MonthlyLimit", 1)));
                    v.put("currency", b.optString("Currency", "TOMAN"));
                    db.insertWithOnConflict("personal_category_budgets", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            if (ws.has("PersonalObligations") && ws.optJSONArray("PersonalObligations") != null) {
                JSONArray obligations = ws.optJSONArray("PersonalObligations");
                db.execSQL("DELETE FROM personal_obligations");
                // Obligations are rebuilt oldest first with new ids; a missing status becomes
                // OPEN.
                for (int i = obligations.length() - 1; i >= 0; i--) {
                    JSONObject o = obligations.optJSONObject(i);
                    if (o == null) continue;
                    ContentValues v = new ContentValues();
                    v.put("kind", o.optString("Kind", "PAYABLE"));
                    v.put("title", o.optString("Title", ""));
                    v.put("counterparty", o.optString("Counterparty", ""));
                    v.put("amount", o.optLong("Amount", 0));
                    v.put("currency", o.optString("Currency", "TOMAN"));
                    v.put("due_date", o.optString("DueDate", PersianUtils.todayIso()));
                    v.put("status", o.optString("Status", "OPEN"));
                    v.put("note", o.optString("Note", ""));
                    db.insert("personal_obligations", null, v);
                }
            }

            // Reached only if no SQL statement threw; without it, endTransaction discards every
            // delete and insert above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sends up to 10 unsynced entries of the active organization to the postings endpoint, one
     * request each. An entry is marked cloud_synced only after a 200 or 201 reply, so failed ones
     * are tried again on the next run. It returns how many were marked.
     */
    private static int pushUnsyncedEntries(LocalAccountingDb dbHelper, String apiKey) {
        int orgId = dbHelper.getActiveOrgId();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Each row pairs an entry with the sum of its line debits as the amount. The inner JOIN
        // leaves out entries that have no lines, and only RECEIPT, EXPENSE and SALES_INVOICE kinds
        // qualify.
        Cursor c = db.rawQuery(
            "SELECT e.entry_no, e.effective_date, e.posting_kind, e.summary, COALESCE(SUM(l.debit),0) FROM journal_entries e JOIN journal_lines l ON l.org_id = e.org_id AND l.entry_no = e.entry_no WHERE e.org_id = ? AND e.cloud_synced = 0 AND e.posting_kind IN ('RECEIPT','EXPENSE','SALES_INVOICE') GROUP BY e.entry_no LIMIT 10",
            new String[]{String.valueOf(orgId)});
        int pushed = 0;
        while (c.moveToNext()) {
            long entryNo = c.getLong(0);
            String date = c.getString(1);
            String kind = c.getString(2);
            String summary = c.getString(3);
            long amount = c.getLong(4);
            try {
                JSONObject body = new JSONObject();
                // EXPENSE maps to EXPENSE/infra; RECEIPT and SALES_INVOICE both map to
                // RECEIPT/other_in.
                body.put("kind", "EXPENSE".equals(kind) ? "EXPENSE" : "RECEIPT");
                body.put("category", "EXPENSE".equals(kind) ? "infra" : "other_in");
                body.put("cash_account_code", "1201");
                // The amount is sent as a decimal string, not a JSON number.
                body.put("amount", String.valueOf(amount));
                body.put("effective_date", date);
                body.put("description", summary);
                // The key is derived only from the entry number, for example entry 42 gives
                // "syvero-mobile-entry-100042", so a retried entry always sends the same key.
                body.put("idempotency_key", "syvero-mobile-entry-" + (100000L + entryNo));
                body.put("source_service", "SYVERO_ANDROID_PRO");
                body.put("source_reference", "mobile-entry-" + entryNo);
                int status = httpPostJson(baseUrl() + "/api/v1/postings", apiKey, body.toString());
                // Any other status leaves cloud_synced at 0 and does not count the entry.
                if (status == 200 || status == 201) {
                    ContentValues v = new ContentValues();
                    v.put("cloud_synced", 1);
                    db.update("journal_entries", v, "entry_no = ?", new String[]{String.valueOf(entryNo)});
                    pushed++;
                }
            } catch (Exception e) {
                // A failure on one entry is logged and the loop moves on to the next.
                Log.w(TAG, "pushUnsyncedEntries error for #" + entryNo + ": " + e.getMessage());
            }
        }
        c.close();
        return pushed;
    }

    /**
     * Blocking GET that returns the response body for status codes below 400. It throws an
     * Exception "HTTP <code>" for 400 and above after reading the error body, and network errors
     * propagate. The bearer header is sent only when a non-empty token is given.
     */
    private static String httpGet(String urlStr, String bearer) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(7000);
        conn.setReadTimeout(7000);
        conn.setRequestProperty("Accept", "application/json");
        if (bearer != null && !bearer.isEmpty())
            conn.setRequestProperty("Authorization", "Bearer " + bearer);
        int code;
        StringBuilder sb = new StringBuilder();
        // The connection is released in finally, so a timeout or drop while reading leaves
        // nothing open.
        try {
            code = conn.getResponseCode();
            // For error codes the body comes from the error stream, because getInputStream throws
            // for those statuses.
            InputStream is = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
        } finally {
            conn.disconnect();
        }
        // The check comes after the read, so the connection is drained and closed before the
        // exception is thrown.
        if (code >= 400) throw new Exception("HTTP " + code);
        return sb.toString();
    }

    /**
     * Convenience form for callers that need only the status code.
     */
    private static int httpPostJson(String urlStr, String bearer, String jsonBody) throws Exception {
        return httpPostJsonDetailed(urlStr, bearer, jsonBody).status;
    }

    /**
     * Immutable pair of HTTP status and body. body is null when the server sent no readable
     * stream.
     */
    private static final class HttpResult {
        final int status;
        final String body;
        HttpResult(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Blocking JSON POST that never throws for HTTP error statuses and returns both code and body,
     * so callers can branch on 409 or 2xx. Connection, write and read failures still throw.
     * Timeouts are 10 s to connect and 12 s per read.
     */
    private static HttpResult httpPostJsonDetailed(String urlStr, String bearer, String jsonBody) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(12000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Accept", "application/json");
        if (bearer != null && !bearer.isEmpty())
            conn.setRequestProperty("Authorization", "Bearer " + bearer);
        int code;
        String body = null;
        // The connection is released in finally, so a failed write or read leaves nothing open.
        try {
            OutputStream os = conn.getOutputStream();
            // The body is encoded as UTF-8 to match the charset named in Content-Type.
            os.write(jsonBody.getBytes("UTF-8"));
            os.flush();
            os.close();
            // Reading the status sends the request and waits for the reply headers.
            code = conn.getResponseCode();
            InputStream is = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();
            // getErrorStream can return null when there is no body; in that case body stays null,
            // and the callers' res.body != null checks skip parsing.
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) response.append(line);
                br.close();
                body = response.toString();
            }
        } finally {
            conn.disconnect();
        }
        return new HttpResult(code, body);
    }
}
