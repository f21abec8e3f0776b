/*
 * Gates the app behind Syvero ID sign-in and an optional PIN, then builds the main shell and starts
 * background cloud work. Launch and new intents go either to auth-callback handling or to an
 * import path for shared bank SMS text and import-tx deep links, which only runs once the user is
 * signed in and a per-user database is open. bootAuthenticatedOrLoginGate is the single re-entry
 * point: configuration changes, shell rebuild requests, auth results and session expiry all pass
 * through it. It closes the database on sign-out and reopens it for the current user. onResume
 * completes pending logins, pulls newer cloud data and runs a periodic update check, while data
 * edits re-render the workspace and push to the cloud.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.List;

public class MainActivity extends Activity implements AppDialogs.Refreshable, AppDialogs.ShellRebuilder {

    private LinearLayout rootShell;
    private LinearLayout contentContainer;
    private LocalAccountingDb dbHelper;
    private ScrollView mainScroll;
    private TextView statusBannerTv;
    private int corpTab = 0;
    private int personalTab = 0;
    private int dashboardChartMode = 0;
    private int commercialSubTab = 0; // 0=Invoices, 1=Inventory, 2=Parties
    private int invoiceFilter = 0;    // 0=All, 1=Sales, 2=Purchases, 3=Unpaid/Credit, 4=Proforma
    private int treasurySubTab = 0;
    private int chequeFilter = 0; // 0=All, 1=InVault, 2=InBank, 3=Cleared, 4=Bounced
    private int systemSubTab = 0;
    private int personalSubTab = 0; // 0: health & overview, 1: gold & FX portfolio, 2: savings & loans, 3: split bills & budgets
    private int personalFilter = 0; // 0 All, 1 Income (+), 2 Expenses (-)
    private String activeSearchQuery = "";
    /**
     * Read by bootAuthenticatedOrLoginGate: while false and a PIN is registered, the PIN lock
     * screen is shown instead of the main shell.
     */
    private boolean pinUnlockedThisSession = false;
    /**
     * Three parallel arrays of five slots, holding the container, icon and label for the same
     * index.
     */
    private final LinearLayout[] navTabViews = new LinearLayout[5];
    private final UiKit.VectorIconView[] navIcons = new UiKit.VectorIconView[5];
    private final TextView[] navLabels = new TextView[5];

    private static final int REQ_RESTORE_BACKUP = 901;

    /**
     * Caps the font scale at 1.15 on a copy of the configuration, so the shared resources
     * configuration is not mutated: a system scale of 1.3 becomes 1.15, while 1.0 is left as is.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (newBase != null) {
            Configuration config = new Configuration(newBase.getResources().getConfiguration());
            if (config.fontScale > 1.15f) {
                config.fontScale = 1.15f;
            }
            super.attachBaseContext(newBase.createConfigurationContext(config));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiKit.initFonts(this);
        updateActivityWindowTitle();
        // Auth callback intents skip the normal boot here; processIncomingAuthIntent boots once
        // the callback resolves.
        if (SyveroIdAuthManager.isAuthCallbackIntent(getIntent())) {
            processIncomingAuthIntent(getIntent());
        } else {
            bootAuthenticatedOrLoginGate();
            // Runs after boot so dbHelper is already open; otherwise the handler would return
            // early on a null database.
            handleIncomingBankSmsOrBridgeIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one, not the launch intent.
        setIntent(intent);
        if (SyveroIdAuthManager.isAuthCallbackIntent(intent)) {
            processIncomingAuthIntent(intent);
        } else {
            handleIncomingBankSmsOrBridgeIntent(intent);
        }
    }

    private void handleIncomingBankSmsOrBridgeIntent(Intent intentSrc) {
        // Intents that arrive while signed out, while the PIN lock is up or before the database is
        // open are dropped without being handled.
        if (intentSrc == null || !SyveroIdAuthManager.isSignedIn(this) || dbHelper == null
                || isPinLocked()) return;

        String action = intentSrc.getAction();
        
        // 1. Shared plain text (e.g. a bank SMS shared from another app)
        if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(intentSrc.getType())) {
            String smsBody = intentSrc.getStringExtra(Intent.EXTRA_TEXT);
            if (smsBody != null && !smsBody.trim().isEmpty()) {
                intentSrc.removeExtra(Intent.EXTRA_TEXT); // Consume the text so it is not handled again
                // Switches to the personal workspace and rebuilds the shell first, so the SMS
                // modal opens over the personal view.
                UiKit.setWorkspaceMode(this, "PERSONAL");
                buildMainAppShell();
                HolooProSuite.showSmartBankSmsModal(this, dbHelper, smsBody, this);
            }
            return;
        }

        // 2. Deep Link Bridge (vazinaccounting://import-tx)
        if (Intent.ACTION_VIEW.equals(action) && intentSrc.getData() != null) {
            Uri data = intentSrc.getData();
            // Only the exact scheme and host are accepted, and the parsed transaction must also
            // report valid before anything is shown.
            if ("vazinaccounting".equals(data.getScheme()) && "import-tx".equals(data.getHost())) {
                BankSmsParser.ParsedBankTx tx = BankSmsParser.parseDeepLink(data);
                if (tx != null && tx.valid) {
                    intentSrc.setData(null); // Consume the URI
                    UiKit.setWorkspaceMode(this, "PERSONAL");
                    buildMainAppShell();
                    
                    // The first wallet name returned is the target; when there are no wallets, no
                    // dialog appears and the URI has already been consumed.
                    List<String> wallets = dbHelper.getWalletNames();
                    if (!wallets.isEmpty()) {
                        String targetWallet = wallets.get(0);
                        String walletCur = dbHelper.getWalletCurrency(targetWallet);
                        
                        // The amount is converted from the link's currency into the wallet's
                        // currency before display, so the figure saved on confirm is the same one
                        // the user saw.
                        long convertedVal = I18n.convertCurrency(this, tx.amount, tx.currency, walletCur);
                        String feedbackMsg = I18n.t(this, 
                            "یک درخواست ثبت تراکنش از لینک خارجی دریافت شد. لطفاً پیش از ثبت تأیید کنید:\n\n" +
                            "• نوع: " + (tx.isIncome ? "واریز / درآمد (+)" : "برداشت / هزینه (−)") + "\n" +
                            "• مبلغ: " + PersianUtils.fmt(this, convertedVal) + " " + I18n.currencyUnit(this, walletCur) + "\n" +
                            "• کیف\u200cپول مقصد: " + targetWallet + "\n" +
                            "• سرفصل: " + tx.category,
                            "An external app requested to record a transaction. Confirm before saving:\n\n" +
                            "• Type: " + (tx.isIncome ? "INCOME (+)" : "EXPENSE (-)") + "\n" +
                            "• Amount: " + PersianUtils.fmt(this, convertedVal) + " " + walletCur + "\n" +
                            "• Wallet: " + targetWallet + "\n" +
                            "• Category: " + tx.category
                        );
                        
                        new AlertDialog.Builder(this)
                            .setTitle(I18n.t(this, "تأیید امنیتی ثبت تراکنش", "Confirm Imported Transaction"))
                            .setMessage(feedbackMsg)
                            .setPositiveButton(I18n.t(this, "تأیید و ثبت", "Confirm & Save"), (d, w) -> {
                                // Nothing is written until the positive button is pressed; the
                                // entry is dated today, and onDataChanged then re-renders and
                                // pushes the change.
                                dbHelper.addPersonalTxWithTag(PersianUtils.todayIso(), tx.isIncome ? "INCOME" : "EXPENSE", targetWallet, tx.category, convertedVal, tx.projectTag, tx.note);
                                Toast.makeText(this, I18n.t(this, "تراکنش با تأیید شما ثبت شد ✓", "Transaction confirmed & saved ✓"), Toast.LENGTH_LONG).show();
                                onDataChanged();
                            })
                            .setNegativeButton(I18n.t(this, "انصراف", "Cancel"), null)
                            .show();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // A pending login is only resumed while signed out; success re-runs the gate to open the
        // user's database and shell.
        if (!SyveroIdAuthManager.isSignedIn(this) && SyveroIdAuthManager.hasPendingLogin(this)) {
            SyveroIdAuthManager.checkPendingOnResume(this, new SyveroIdAuthManager.AuthCallback() {
                @Override
                public void onAuthSuccess(String userName) {
                    Toast.makeText(MainActivity.this, I18n.tr(MainActivity.this, "خوش آمدید، ", "Welcome, ", "مرحباً، ", "Добро пожаловать, ") + userName, Toast.LENGTH_SHORT).show();
                    bootAuthenticatedOrLoginGate();
                }

                @Override
                public void onAuthError(String reason) {
                    // Errors of a pending login are ignored here
                }
            });
        }
        
        // Pulls newer cloud data only when a signed-in database is open.
        if (SyveroIdAuthManager.isSignedIn(this) && dbHelper != null) {
            CloudSyncEngine.autoPullIfNewerRevision(this, dbHelper, this);
        }

        // Silent periodic update check; refreshes the current screen afterwards.
        AppUpdateManager.checkSilentlyIfDue(this, () -> {
            if (SyveroIdAuthManager.isSignedIn(this) && contentContainer != null) {
                renderActiveWorkspaceContent();
            } else if (!SyveroIdAuthManager.isSignedIn(this)) {
                renderSyveroIdLoginScreen();
            }
        });
    }

    private void updateActivityWindowTitle() {
        setTitle(I18n.tr(this, "حسابداری وزین", "Syvero Accounting", "محاسبة وزين", "Бухгалтерия Syvero"));
    }

    /**
     * Reopens the database when none is open or when the open one's name differs from the current
     * user's scoped name, so one user's data is never shown under another account.
     */
    private void ensureUserDatabaseOpen() {
        String scopedName = SyveroIdAuthManager.getUserScopedDbName(this);
        if (dbHelper != null && !scopedName.equals(dbHelper.getDatabaseName())) {
            dbHelper.close();
            dbHelper = null;
        }
        if (dbHelper == null) {
            dbHelper = new LocalAccountingDb(this);
        }
    }

    /**
     * Central gate: signed out leads to the login screen, signed in but locked leads to the PIN
     * screen, otherwise the main shell plus a cloud check.
     */
    private void bootAuthenticatedOrLoginGate() {
        updateActivityWindowTitle();
        if (!SyveroIdAuthManager.isSignedIn(this)) {
            // The database is closed on sign-out so that a later sign-in reopens it through
            // ensureUserDatabaseOpen.
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
            renderSyveroIdLoginScreen();
            return;
        }
        ensureUserDatabaseOpen();
        if (isPinLocked()) {
            renderPinLockScreen(UiKit.getPin(this));
        } else {
            buildMainAppShell();
            // Cloud checks start only once the shell is built, never while the PIN screen is up.
            triggerBackgroundCloudCheck();
        }
    }

    /** A PIN is set (an empty stored PIN means no lock) and not yet entered this session. */
    private boolean isPinLocked() {
        return !UiKit.getPin(this).isEmpty() && !pinUnlockedThisSession;
    }

    private void processIncomingAuthIntent(Intent intent) {
        // The login screen stays visible during verification; both success and error re-run the
        // gate, which picks the right screen.
        renderSyveroIdLoginScreen();
        Toast.makeText(this, I18n.tr(this, "در حال تأیید هویت وزین\u200cآیدی...", "Verifying Syvero ID...", "جاري التحقق من Syvero ID...", "Проверка аккаунта Syvero ID..."), Toast.LENGTH_SHORT).show();
        SyveroIdAuthManager.handleCallbackUri(this, intent.getData(), new SyveroIdAuthManager.AuthCallback() {
            @Override
            public void onAuthSuccess(String userName) {
                Toast.makeText(MainActivity.this, I18n.tr(MainActivity.this, "خوش آمدید، ", "Welcome, ", "مرحباً، ", "Добро пожаловать, ") + userName, Toast.LENGTH_SHORT).show();
                bootAuthenticatedOrLoginGate();
            }

            @Override
            public void onAuthError(String reason) {
                Toast.makeText(MainActivity.this, reason, Toast.LENGTH_LONG).show();
                bootAuthenticatedOrLoginGate();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole UI on a configuration change, re-applying the sign-in and PIN rules.
        bootAuthenticatedOrLoginGate();
    }

    @Override
    public void rebuildShell() {
        bootAuthenticatedOrLoginGate();
    }

    @Override
    public void onDataChanged() {
        renderActiveWorkspaceContent();
        CloudSyncEngine.autoPushInBackground(this, dbHelper);
    }

    /**
     * In a light theme the light-status-bar flag is set so the status icons draw dark; in a dark
     * theme it is cleared.
     */
    private void applySystemBarColors() {
        Window w = getWindow();
        w.setStatusBarColor(UiKit.bgHeader(this));
        w.setNavigationBarColor(UiKit.bgSurface(this));
        View decor = w.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (!UiKit.isDark(this)) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Masked mode hides the digits but keeps the unit, e.g. "•••••• " followed by the currency
     * unit; otherwise the formatted value is followed by the unit.
     */
    private String maskOrFmt(long value, String currencyCode) {
        if (UiKit.isPrivacyMasked(this)) return "••••••" + " " + I18n.currencyUnit(this, currencyCode);
        return PersianUtils.fmt(this, value) + " " + I18n.currencyUnit(this, currencyCode);
    }

    /**
     * Compact form carries no currency unit, and its mask is shorter than maskOrFmt's.
     */
    private String maskOrCompact(long value) {
        if (UiKit.isPrivacyMasked(this)) return "••••";
        return PersianUtils.fmtCompact(this, value);
    }

    /**
     * Live rates are refreshed first, even without an open database; the account refresh and full
     * sync below need dbHelper.
     */
    private void triggerBackgroundCloudCheck() {
        SyveroBankBridge.syncLiveRatesIfStale(this, null);
        if (dbHelper == null) return;
        SyveroIdAuthManager.refreshFromCloud(this, dbHelper, new SyveroIdAuthManager.AuthCallback() {
            @Override
            public void onAuthSuccess(String userName) {
            }

            @Override
            public void onAuthError(String reason) {
                // An expired session sends the user back through the gate, which shows login if
                // the session is no longer signed in.
                if ("SESSION_EXPIRED".equals(reason)) {
                    bootAuthenticatedOrLoginGate();
                }
            }
        });
        CloudSyncEngine.runFullSync(this, dbHelper, new CloudSyncEngine.SyncCallback() {
            @Override
            public void onComplete(boolean isOK, String shortMsg, String fullLog) {
                // The banner may not exist yet when the sync finishes, so it is only updated if
                // present.
                if (statusBannerTv != null) statusBannerTv.setText(shortMsg);
            }
        });
    }

    /*
     * Builds the app's sign-in screen entirely in code and installs it as the activity's content. A
     * scroll view wraps a vertical column holding a top row of icon buttons, an optional update
     * banner, a branded card centered between two weighted spacers, and a version footer. The screen
     * is never patched in place: starting sign-in, cancelling a pending one, or a refresh request from
     * the update banner all call the same render method again, which rebuilds everything. Whether a
     * login is pending decides the button label, a waiting note, a cancel button and a background
     * poll. All of these share one auth callback, whose success path hands control to
     * bootAuthenticatedOrLoginGate.
     */


    /**
     * Each call creates a new view tree and swaps it in with setContentView, dropping the previous
     * one. Anything that must survive a re-render therefore has to come from the static managers
     * queried here, not from fields or views.
     */
    private void renderSyveroIdLoginScreen() {
        applySystemBarColors();
        // Read on every render, so a language change followed by a rebuild also flips the layout
        // direction.
        final boolean fa = I18n.isRtl(this);

        final ScrollView scroll = new ScrollView(this);
        // Lets the column stretch to the full viewport height, so the two weighted spacers can
        // share the leftover space; without it they would get no height and the card would sit at
        // the top.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(UiKit.bgCanvas(this));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Set on the root so children inherit it; this makes Gravity.END in the top row resolve to
        // the left edge in RTL and the right edge in LTR.
        root.setLayoutDirection(fa ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setPadding(UiKit.dp(this, 20), UiKit.dp(this, 16), UiKit.dp(this, 20), UiKit.dp(this, 24));

        // Top utility bar.
        LinearLayout rowTop = new LinearLayout(this);
        rowTop.setOrientation(LinearLayout.HORIZONTAL);
        rowTop.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // A null badge text means the button shows no badge.
        String badgeText = AppUpdateManager.hasPendingUpdate(this) ? "NEW" : null;
        rowTop.addView(headerIconBtn(UiKit.VectorIconView.ICON_CLOUD, badgeText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUpdateManager.showUpdaterSheet(MainActivity.this, true);
                    }
                }));
        rowTop.addView(headerIconBtn(UiKit.VectorIconView.ICON_GLOBE, I18n.shortBadge(this),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is passed as both the host and the callback target, which
                        // works because it implements Refreshable and ShellRebuilder.
                        AppDialogs.showLanguagePickerSheet(MainActivity.this, MainActivity.this);
                    }
                }));
        rowTop.addView(headerIconBtn(UiKit.VectorIconView.ICON_THEME, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppDialogs.showThemePickerSheet(MainActivity.this, MainActivity.this);
                    }
                }));
        root.addView(rowTop, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The banner builder may return null, and only a non-null banner is added. Its Runnable
        // re-renders this same screen.
        View updBanner = AppUpdateManager.buildUpdateAvailableBanner(this, new Runnable() {
            @Override
            public void run() {
                // Rebuild this screen when the banner asks for a refresh.
                renderSyveroIdLoginScreen();
            }
        });
        if (updBanner != null) root.addView(updBanner);

        // Top spacer, keeps the card vertically centered
        View topSpacer = new View(this);
        // Zero height with weight 1: this spacer and the bottom one split the remaining height
        // equally, keeping the card vertically centered.
        root.addView(topSpacer, new LinearLayout.LayoutParams(1, 0, 1f));

        // Login branded card
        LinearLayout loginCard = new LinearLayout(this);
        loginCard.setOrientation(LinearLayout.VERTICAL);
        loginCard.setGravity(Gravity.CENTER_HORIZONTAL);
        loginCard.setBackground(UiKit.cardDrawable(this, 26));
        int cp = UiKit.dp(this, 24);
        loginCard.setPadding(cp, cp, cp, cp);

        // Icon squircle
        loginCard.addView(UiKit.iconSquircle(this, UiKit.VectorIconView.ICON_SHIELD, UiKit.primaryAccent(this), 62));

        TextView loginTitle = new TextView(this);
        // This label is a fixed string and is not passed through I18n.tr, so it is the same in
        // every language.
        loginTitle.setText("SYVERO ID · RFC 8252 OAUTH 2.0 + PKCE");
        loginTitle.setTypeface(UiKit.bold(this));
        loginTitle.setTextSize(10.5f);
        loginTitle.setTextColor(UiKit.primaryAccent(this));
        loginTitle.setGravity(Gravity.CENTER);
        loginTitle.setPadding(0, UiKit.dp(this, 14), 0, UiKit.dp(this, 4));
        loginCard.addView(loginTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView mainDisplayTitle = new TextView(this);
        // I18n.tr takes the Persian, English, Arabic and Russian texts in that order; every call
        // in this method keeps that order.
        String mainAppName = I18n.tr(this, "حسابداری وزین", "Syvero Accounting", "محاسبة وزين", "Бухгалтерия Syvero");
        mainDisplayTitle.setText(mainAppName);
        mainDisplayTitle.setTypeface(UiKit.extraBold(this));
        mainDisplayTitle.setTextSize(22f);
        mainDisplayTitle.setTextColor(UiKit.textPrimary(this));
        mainDisplayTitle.setGravity(Gravity.CENTER);
        loginCard.addView(mainDisplayTitle);

        TextView mainDesc = new TextView(this);
        String safeStorageDesc = I18n.tr(this,
                "ورود یکپارچه و امن با حساب کاربری وزین‌آیدی (id.ledgerapp.example) از طریق مرورگر امن سیستم (سازگار با Google، Passkey و تایید دومرحله‌ای).\nحسابداری شخصی و شرکت‌های چندکشوری شما کاملاً خصوصی و تفکیک‌شده ذخیره می‌شوند.",
                "Sign in securely with your unified Syvero ID (id.ledgerapp.example) via Verified System Browser / Custom Tabs (Google, Passkeys & 2FA ready).\nYour Personal Finance and Multi-Country Books are strictly isolated to your account.",
                "تسجيل الدخول الآمن والموحد عبر Syvero ID من خلال المتصفح الآمن.\nبياناتك الشخصية ودفاتر شركاتك معزولة بالكامل لحسابك.",
                "Безопасный единый вход через Syvero ID (id.ledgerapp.example) в системном браузере (полная поддержка Google, Passkey и 2FA без ошибок безопасности).\nЛичные финансы и компании полностью изолированы и привязаны к вашему аккаунту.");
        mainDesc.setText(safeStorageDesc);
        mainDesc.setTypeface(UiKit.regular(this));
        mainDesc.setTextSize(12f);
        mainDesc.setTextColor(UiKit.textSecondary(this));
        mainDesc.setGravity(Gravity.CENTER);
        mainDesc.setPadding(0, UiKit.dp(this, 8), 0, UiKit.dp(this, 18));
        loginCard.addView(mainDesc);

        // Declared final so the anonymous listeners can capture it. The same instance goes to both
        // startSecureSso and startBackgroundPollLoop, so either path ends in the same success or
        // error handling.
        final SyveroIdAuthManager.AuthCallback authCb = new SyveroIdAuthManager.AuthCallback() {
            @Override
            public void onAuthSuccess(String userEmail) {
                Toast.makeText(MainActivity.this,
                        I18n.tr(MainActivity.this, "خوش آمدید، ", "Welcome, ", "مرحباً، ", "Добро пожаловать, ") + userEmail,
                        Toast.LENGTH_SHORT).show();
                // On success the boot path chooses the next screen, which replaces this one.
                bootAuthenticatedOrLoginGate(); // Continue boot
            }

            @Override
            public void onAuthError(String errorMessage) {
                // Errors only show a toast; the screen is not rebuilt and keeps its current
                // pending state.
                Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        };

        // Read once per render. Every pending-only part below uses this snapshot, so the note,
        // label, cancel button and poll start always agree within one build.
        boolean isPending = SyveroIdAuthManager.hasPendingLogin(this);
        if (isPending) {
            TextView pendingInfo = new TextView(this);
            pendingInfo.setText(I18n.tr(this,
                    "● در انتظار تکمیل ورود در مرورگر امن... به محض اتمام ورود، برنامه خودکار باز می‌شود.",
                    "● Waiting for sign-in completion in browser... You will be signed in automatically.",
                    "● بانتظار إكمال تسجيل الدخول في المتصفح...",
                    "● Ожидание подтверждения входа в браузере... Вход выполнится автоматически."));
            pendingInfo.setTypeface(UiKit.semiBold(this));
            pendingInfo.setTextSize(11.2f);
            pendingInfo.setTextColor(Color.parseColor("#10B981"));
            pendingInfo.setGravity(Gravity.CENTER);
            pendingInfo.setPadding(0, 0, 0, UiKit.dp(this, 10));
            loginCard.addView(pendingInfo);
        }

        // With a pending login, the same button resumes the browser sign-in instead of offering a
        // fresh start.
        String btnLoginLabel = isPending ?
                I18n.tr(this, "ادامه ورود در مرورگر امن (Syvero ID)", "Continue Sign-In in Browser (Syvero ID)", "متابعة الدخول عبر Syvero ID", "Продолжить вход через Syvero ID") :
                I18n.tr(this, "ورود امن با وزین‌آیدی (Syvero ID)", "Sign in with Syvero ID", "تسجيل الدخول عبر Syvero ID", "Войти через Syvero ID");
        Button loginBtn = UiKit.primaryButton(this, btnLoginLabel, UiKit.primaryAccent(this));
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyveroIdAuthManager.startSecureSso(MainActivity.this, authCb, isPending);
                // Rebuilds right after launching sign-in. If startSecureSso records a pending
                // login, the new render reads isPending as true and shows the waiting note and
                // cancel button, and starts the poll loop.
                renderSyveroIdLoginScreen();
            }
        });
        loginCard.addView(loginBtn);

        if (isPending) {
            Button cancelBtn = UiKit.outlineButton(this, I18n.tr(this,
                    "لغو نشست در انتظار",
                    "Cancel Pending Sign-In",
                    "إلغاء الجلسة المعلقة",
                    "Отменить ожидание входа"), UiKit.secondaryAccent(this));
            LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cancelLp.setMargins(0, UiKit.dp(this, 8), 0, 0);
            cancelBtn.setLayoutParams(cancelLp);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancels first, then rebuilds, so the fresh render reads no pending login and
                    // drops the pending-only views.
                    SyveroIdAuthManager.cancelPendingLogin(MainActivity.this);
                    renderSyveroIdLoginScreen();
                }
            });
            // Each render made while a login is pending also starts the background poll loop with
            // authCb.
            loginCard.addView(cancelBtn);

            // Autostart background poll loop
            SyveroIdAuthManager.startBackgroundPollLoop(MainActivity.this, authCb);
        }

        root.addView(loginCard, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View bottomSpacer = new View(this);
        // Matches the top spacer's weight so the card stays centered.
        root.addView(bottomSpacer, new LinearLayout.LayoutParams(1, 0, 1f));

        // Footer link & Version indicator
        TextView footerInfo = new TextView(this);
        // The installed version is read at render time, so it updates whenever the screen is
        // rebuilt.
        footerInfo.setText("accounting.ledgerapp.example  ·  id.ledgerapp.example  ·  v" + AppUpdateManager.getInstalledVersionName(this));
        footerInfo.setTypeface(UiKit.medium(this));
        footerInfo.setTextSize(10.5f);
        footerInfo.setTextColor(UiKit.textSecondary(this));
        footerInfo.setGravity(Gravity.CENTER);
        root.addView(footerInfo);

        scroll.addView(root);
        // Insets are applied to the outermost view just before it is installed, so the whole
        // column is padded away from the system bars.
        UiKit.applyEdgeToEdgeInsets(scroll);
        setContentView(scroll);
    }

    /*
     * Builds this activity's whole interface in code, starting with a PIN lock screen. A correct PIN
     * or a successful biometric check marks the session unlocked, builds the main shell and starts a
     * background cloud check. The shell is rebuilt from scratch on every call: a header with the
     * workspace pill, sync/update, privacy and account buttons, a corporate/personal mode toggle, and
     * a scrolling content area under a floating bottom navigation bar. renderActiveWorkspaceContent
     * then fills that area. Mode changes are saved through UiKit.setWorkspaceMode and take effect only
     * by rebuilding the shell.
     */

    /**
     * The activity passes itself to the workspace switcher, the sync modal and the currency settings
     * modal as both callback types, so those dialogs can call back to refresh content or rebuild the
     * shell.
     */

    // ─── PIN lock screen ─────────────────────────────────────────────────

    private void renderPinLockScreen(final String expectedPin) {
        applySystemBarColors();
        boolean isRtl = I18n.isRtl(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The layout direction follows the current language, so in right-to-left languages the
        // card and its texts are mirrored.
        root.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(UiKit.bgCanvas(this));
        root.setPadding(UiKit.dp(this, 26), UiKit.dp(this, 26), UiKit.dp(this, 26), UiKit.dp(this, 26));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(UiKit.cardDrawable(this, 24));
        int cardPad = UiKit.dp(this, 26);
        card.setPadding(cardPad, cardPad, cardPad, cardPad);

        card.addView(UiKit.iconSquircle(this, UiKit.VectorIconView.ICON_LOCK, UiKit.primaryAccent(this), 56));

        TextView tLabel = new TextView(this);
        tLabel.setText(I18n.tr(this,
                "حسابداری وزین — قفل امنیتی",
                "Syvero Accounting — Security Lock",
                "قفل الأمان — وزين",
                "Защитный вход Syvero"));
        tLabel.setTypeface(UiKit.extraBold(this));
        tLabel.setTextSize(16);
        tLabel.setTextColor(UiKit.textPrimary(this));
        tLabel.setPadding(0, UiKit.dp(this, 14), 0, UiKit.dp(this, 4));
        card.addView(tLabel);

        TextView subLabel = new TextView(this);
        subLabel.setText(I18n.tr(this,
                "لطفاً رمز امنیتی برنامه را وارد نمایید",
                "Enter your security PIN to continue",
                "أدخل رمز المرور للمتابعة",
                "Введите ПИН-код для входа"));
        subLabel.setTypeface(UiKit.regular(this));
        subLabel.setTextSize(12);
        subLabel.setTextColor(UiKit.textSecondary(this));
        subLabel.setPadding(0, 0, 0, UiKit.dp(this, 16));
        card.addView(subLabel);

        final EditText pinInput = UiKit.input(this, "••••", true);
        pinInput.setGravity(Gravity.CENTER);
        card.addView(pinInput, new LinearLayout.LayoutParams(-1, -2));

        Button unlockBtn = UiKit.primaryButton(this,
                I18n.tr(this, "ورود به برنامه", "Unlock Workspace", "فتح التطبيق", "Разблокировать"),
                UiKit.primaryAccent(this));
        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Refuse any attempt while the failed-PIN lockout is still running
                long lockRem = SecureVault.getRemainingLockoutSeconds(MainActivity.this);
                // The remaining lockout is in seconds. The Persian message formats it with fmtFa,
                // while the English message uses the raw number.
                if (lockRem > 0) {
                    Toast.makeText(MainActivity.this, I18n.t(MainActivity.this,
                            "تلاش ناموفق زیاد؛ " + PersianUtils.fmtFa(lockRem) + " ثانیه دیگر تلاش کنید.",
                            "Too many attempts; retry in " + lockRem + "s."), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Every non-digit character is removed after digit conversion, so spaces or
                // separators never reach verifyPin; for example, an input of "12-34" is checked as
                // "1234".
                String val = PersianUtils.toEnDigits(pinInput.getText().toString()).replaceAll("[^0-9]", "");
                // The unlock order matters. The flag is set first, then the shell replaces the
                // lock screen, and only then does the cloud check start, so its results can land
                // in a shell that already exists.
                if (SecureVault.verifyPin(MainActivity.this, expectedPin, val)) {
                    pinUnlockedThisSession = true;
                    buildMainAppShell();
                    triggerBackgroundCloudCheck();
                } else {
                    Toast.makeText(MainActivity.this, I18n.t(MainActivity.this,
                            "رمز صحیح نیست.", "Incorrect PIN."), Toast.LENGTH_SHORT).show();
                    // A wrong PIN clears the field so the next attempt starts empty; the lockout
                    // counter itself is kept inside SecureVault.
                    pinInput.setText("");
                }
            }
        });
        card.addView(unlockBtn);

        // The biometric button is added only when SecureVault allows it; otherwise the PIN is the
        // only way in.
        if (SecureVault.canOfferBiometric()) {
            Button bioBtn = UiKit.outlineButton(this,
                    I18n.tr(this, "ورود سریع با اثر انگشت / چهره", "Unlock with Biometrics", "فتح بالبصمة", "Вход по биометрии"),
                    UiKit.secondaryAccent(this));
            LinearLayout.LayoutParams bioParams = new LinearLayout.LayoutParams(-1, -2);
            bioParams.setMargins(0, UiKit.dp(this, 8), 0, 0);
            bioBtn.setLayoutParams(bioParams);
            bioBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    SecureVault.promptBiometric(MainActivity.this,
                            I18n.t(MainActivity.this, "احراز هویت وزین حسابداری", "Syvero Accounting Unlock"),
                            I18n.t(MainActivity.this, "برای باز کردن قفل مالی تأیید کنید", "Authenticate to open workspace"),
                            I18n.t(MainActivity.this, "استفاده از PIN", "Use PIN"),
                            new SecureVault.BiometricCallback() {
                                // On success this runs the same three steps as a correct PIN, in
                                // the same order.
                                @Override public void onSuccess() {
                                    pinUnlockedThisSession = true;
                                    buildMainAppShell();
                                    triggerBackgroundCloudCheck();
                                }
                                // A fallback does nothing here, so the lock card with the PIN
                                // field simply stays on screen.
                                @Override public void onFallback(String reason) {}
                            });
                }
            });
            card.addView(bioBtn);
        }

        root.addView(card, new LinearLayout.LayoutParams(-1, -2));
        // Insets are applied to the root before it becomes the content view.
        UiKit.applyEdgeToEdgeInsets(root);
        setContentView(root);
    }

    // ─── Main app shell ──────────────────────────────────────────────────

    private void buildMainAppShell() {
        // This is called after unlock and again after every mode switch; each call discards the
        // previous views and builds fresh ones from the stored mode and the database.
        applySystemBarColors();
        boolean isRtl = I18n.isRtl(this);
        String activeMode = UiKit.getWorkspaceMode(this);
        // Any stored mode other than exactly "PERSONAL" is treated as corporate.
        boolean isPersonal = "PERSONAL".equals(activeMode);
        // The active organization's fields are read only in corporate mode (name and description),
        // so in that mode getActiveOrg must return a non-null profile.
        LocalAccountingDb.OrgProfile activeOrg = dbHelper.getActiveOrg();

        rootShell = new LinearLayout(this);
        rootShell.setOrientation(LinearLayout.VERTICAL);
        rootShell.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        rootShell.setBackgroundColor(UiKit.bgCanvas(this));

        LinearLayout headerBar = new LinearLayout(this);
        headerBar.setOrientation(LinearLayout.VERTICAL);
        headerBar.setBackgroundColor(UiKit.bgHeader(this));
        headerBar.setPadding(
                UiKit.dp(this, 14), UiKit.dp(this, 10),
                UiKit.dp(this, 14), UiKit.dp(this, 10));

        LinearLayout headerTopRow = new LinearLayout(this);
        headerTopRow.setOrientation(LinearLayout.HORIZONTAL);
        headerTopRow.setGravity(Gravity.CENTER_VERTICAL);

        final LinearLayout accountSelectorPill = new LinearLayout(this);
        accountSelectorPill.setOrientation(LinearLayout.HORIZONTAL);
        accountSelectorPill.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setColor(UiKit.bgSubtle(this));
        pillBg.setCornerRadius(UiKit.dp(this, 16));
        pillBg.setStroke(1, UiKit.borderSubtle(this));
        accountSelectorPill.setBackground(pillBg);
        accountSelectorPill.setPadding(
                UiKit.dp(this, 8), UiKit.dp(this, 6),
                UiKit.dp(this, 10), UiKit.dp(this, 6));

        // Personal mode uses a fixed blue accent, and the same colour literal is passed to the
        // personal tab below, so the pill and the tab match.
        int accentColor = isPersonal ? Color.parseColor("#3B82F6") : UiKit.primaryAccent(this);
        accountSelectorPill.addView(UiKit.iconSquircle(this,
                isPersonal ? UiKit.VectorIconView.ICON_USER : UiKit.VectorIconView.ICON_BUILDING, accentColor, 30));

        LinearLayout nameTextCol = new LinearLayout(this);
        nameTextCol.setOrientation(LinearLayout.VERTICAL);
        nameTextCol.setPadding(UiKit.dp(this, 8), 0, UiKit.dp(this, 6), 0);

        TextView tvOrgName = new TextView(this);
        tvOrgName.setSingleLine(true);
        tvOrgName.setEllipsize(TextUtils.TruncateAt.END);
        tvOrgName.setTypeface(UiKit.bold(this));
        tvOrgName.setTextSize(12.2f);
        tvOrgName.setTextColor(UiKit.textPrimary(this));
        tvOrgName.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        tvOrgName.setText(isPersonal
                ? I18n.tr(this, "حسابداری شخصی من", "My Personal Finance", "محاسبتي الشخصية", "Личные финансы")
                : activeOrg.name);
        nameTextCol.addView(tvOrgName);

        TextView tvOrgDesc = new TextView(this);
        tvOrgDesc.setSingleLine(true);
        tvOrgDesc.setTypeface(UiKit.medium(this));
        tvOrgDesc.setTextSize(9.8f);
        tvOrgDesc.setTextColor(accentColor);
        tvOrgDesc.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        // In corporate mode the line reads "<short country name> (<code>) · <currency> · VAT
        // <rate>%"; for example, countryCode "DE", baseCurrency "EUR" and defaultVatRate 19 give
        // "… (DE) · EUR · VAT 19%".
        tvOrgDesc.setText(isPersonal ? I18n.tr(this,
                "فضای مستقل · ارز پایه: ", "Private · Base: ", "العملة: ", "Валюта: ") + I18n.getPersonalBaseCurrency(this)
                : I18n.presetForCountry(activeOrg.countryCode).shortCountryName(this) + " (" + activeOrg.countryCode + ") · "
                        + activeOrg.baseCurrency + " · VAT " + activeOrg.defaultVatRate + "%");
        nameTextCol.addView(tvOrgDesc);

        // Zero width with weight 1 lets the text column take all the remaining width, which pushes
        // the chevron icon to the far end of the pill.
        accountSelectorPill.addView(nameTextCol,
                new LinearLayout.LayoutParams(0, -2, 1.0f));

        accountSelectorPill.addView(new UiKit.VectorIconView(this, UiKit.VectorIconView.ICON_CHEVRON,
                UiKit.textSecondary(this)),
                new LinearLayout.LayoutParams(UiKit.dp(this, 16), UiKit.dp(this, 16)));

        accountSelectorPill.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AppDialogs.showWorkspaceSwitcherSheet(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        headerTopRow.addView(accountSelectorPill,
                new LinearLayout.LayoutParams(0, -2, 1.0f));

        // A fixed 8dp spacer separates the pill from the header icon buttons.
        headerTopRow.addView(new View(this), new LinearLayout.LayoutParams(UiKit.dp(this, 8), 1));

        // The "!" badge reflects the update state only at build time. The click handler checks
        // hasPendingUpdate again, so a tap follows the current state even if the badge is stale.
        String syncBadge = AppUpdateManager.hasPendingUpdate(this) ? "!" : null;
        headerTopRow.addView(headerIconBtn(UiKit.VectorIconView.ICON_CLOUD, syncBadge, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (AppUpdateManager.hasPendingUpdate(MainActivity.this)) {
                    AppUpdateManager.showUpdaterSheet(MainActivity.this, true);
                } else {
                    CloudSyncEngine.showCrossDeviceSyncModal(MainActivity.this, dbHelper, MainActivity.this);
                }
            }
        }));

        headerTopRow.addView(headerIconBtn(UiKit.VectorIconView.ICON_EYE, null, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Toggling the privacy mask re-renders only the content area; the header is not
                // rebuilt.
                UiKit.togglePrivacyMask(MainActivity.this);
                renderActiveWorkspaceContent();
            }
        }));
        headerTopRow.addView(accountAvatarHeaderBtn());

        headerBar.addView(headerTopRow);

        LinearLayout modeToggleBox = new LinearLayout(this);
        modeToggleBox.setOrientation(LinearLayout.HORIZONTAL);
        modeToggleBox.setBackground(UiKit.subtleBoxDrawable(this, 14));
        modeToggleBox.setPadding(
                UiKit.dp(this, 3), UiKit.dp(this, 3),
                UiKit.dp(this, 3), UiKit.dp(this, 3));
        LinearLayout.LayoutParams modeToggleParams = new LinearLayout.LayoutParams(-1, -2);
        modeToggleParams.setMargins(0, UiKit.dp(this, 9), 0, 0);
        modeToggleBox.setLayoutParams(modeToggleParams);

        // The organization count is queried on each build. The Persian label formats it with
        // PersianUtils.fmt, while the other languages use the raw number.
        int orgCount = dbHelper.getOrganizations().size();
        String leftTabLabel = I18n.tr(this,
                "حسابداری شرکتی (" + PersianUtils.fmt(this, orgCount) + " شرکت)",
                "Corporate (" + orgCount + " Co.)",
                "محاسبة الشركات (" + orgCount + ")",
                "Компании (" + orgCount + ")");

        // The Arabic label is the only one that leaves out the personal base currency.
        String rightTabLabel = I18n.tr(this,
                "حسابداری شخصی (" + I18n.getPersonalBaseCurrency(this) + ")",
                "Personal (" + I18n.getPersonalBaseCurrency(this) + ")",
                "المحاسبة الشخصية",
                "Личный учёт (" + I18n.getPersonalBaseCurrency(this) + ")");

        // Tapping the corporate tab while in personal mode switches the mode and rebuilds. Tapping
        // it while already corporate opens the organization switcher instead.
        modeToggleBox.addView(workspaceModeTab(leftTabLabel, !isPersonal,
                UiKit.primaryAccent(this), new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isPersonal) {
                    UiKit.setWorkspaceMode(MainActivity.this, "CORPORATE");
                    buildMainAppShell();
                } else {
                    AppDialogs.showWorkspaceSwitcherSheet(MainActivity.this, dbHelper, MainActivity.this);
                }
            }
        }), new LinearLayout.LayoutParams(0, -2, 1.0f));

        // This mirrors the corporate tab. Tapping while in corporate mode switches to personal,
        // and tapping while already personal opens the personal currency settings.
        modeToggleBox.addView(workspaceModeTab(rightTabLabel, isPersonal,
                Color.parseColor("#3B82F6"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!isPersonal) {
                    UiKit.setWorkspaceMode(MainActivity.this, "PERSONAL");
                    buildMainAppShell();
                } else {
                    AppDialogs.showPersonalCurrencySettingsModal(MainActivity.this, MainActivity.this);
                }
            }
        }), new LinearLayout.LayoutParams(0, -2, 1.0f));

        headerBar.addView(modeToggleBox);

        View headerShadowLine = new View(this);
        headerShadowLine.setBackgroundColor(UiKit.borderSubtle(this));
        rootShell.addView(headerBar);
        rootShell.addView(headerShadowLine, new LinearLayout.LayoutParams(-1, 1));

        // The FrameLayout lets the navigation bar float over the scroll view. The 96dp bottom
        // padding on contentContainer leaves room for the last items to scroll clear of it.
        FrameLayout canvasStack = new FrameLayout(this);

        mainScroll = new ScrollView(this);
        mainScroll.setVerticalScrollBarEnabled(false);
        contentContainer = new LinearLayout(this);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setPadding(
                UiKit.dp(this, 10), UiKit.dp(this, 10),
                UiKit.dp(this, 10), UiKit.dp(this, 96));
        mainScroll.addView(contentContainer);
        canvasStack.addView(mainScroll, new FrameLayout.LayoutParams(-1, -1));

        // The navigation bar is built for the current mode, so its items change when the shell is
        // rebuilt after a mode switch.
        LinearLayout navBar = buildBottomNavigationBar(isPersonal);
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        navParams.setMargins(UiKit.dp(this, 12), 0, UiKit.dp(this, 12), UiKit.dp(this, 10));
        canvasStack.addView(navBar, navParams);

        // Zero height with weight 1 gives the canvas all the vertical space left below the header
        // and its divider line.
        rootShell.addView(canvasStack, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        UiKit.applyEdgeToEdgeInsets(rootShell);
        setContentView(rootShell);

        // Content is rendered last, because renderActiveWorkspaceContent fills the
        // contentContainer created just above.
        renderActiveWorkspaceContent();
    }

    /*
     * Builds the main screen shell in code: header controls, a five-slot bottom navigation bar and a
     * content area that is cleared and refilled for the selected tab. Two workspace modes, personal
     * and corporate, each keep their own selected tab index. The mode is read again from UiKit every
     * time content is rendered. A tab click updates that mode's index, clears the search query and
     * calls renderActiveWorkspaceContent, which restyles the bar through the shared view arrays and
     * then dispatches to one render method. The center slot opens a quick action sheet instead of
     * switching tabs.
     */

    /**
     * The activity passes itself as the callback argument to the sheets it opens from AppDialogs and
     * SyveroIdAuthManager.
     */

    // Small rounded header button with an icon and an optional accent label.
    private LinearLayout headerIconBtn(int iconId, String label, View.OnClickListener listener) {
        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setBackground(UiKit.subtleBoxDrawable(this, 12.0F));
        // Icon-only buttons get 9 dp of side padding and labelled ones 8 dp; the height is fixed
        // at 36 dp either way, so a label only widens the button.
        int horizontalPadding = label != null ? UiKit.dp(this, 8.0F) : UiKit.dp(this, 9.0F);
        button.setPadding(horizontalPadding, UiKit.dp(this, 8.0F), horizontalPadding, UiKit.dp(this, 8.0F));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiKit.dp(this, 36.0F));
        buttonParams.setMargins(UiKit.dp(this, 3.0F), 0, UiKit.dp(this, 3.0F), 0);
        button.setLayoutParams(buttonParams);
        button.addView(new UiKit.VectorIconView(this, iconId, UiKit.textPrimary(this)),
                new LinearLayout.LayoutParams(UiKit.dp(this, 17.0F), UiKit.dp(this, 17.0F)));
        // A null label gives an icon-only button, while an empty string still adds a TextView with
        // its padding.
        if (label != null) {
            TextView labelView = new TextView(this);
            labelView.setText(label);
            labelView.setTypeface(UiKit.bold(this));
            labelView.setTextSize(10.0F);
            labelView.setTextColor(UiKit.primaryAccent(this));
            labelView.setPadding(UiKit.dp(this, 4.0F), 0, UiKit.dp(this, 2.0F), 0);
            button.addView(labelView);
        }
        button.setOnClickListener(listener);
        return button;
    }

    // Round avatar with the account initials; opens the account profile sheet.
    private View accountAvatarHeaderBtn() {
        TextView avatar = new TextView(this);
        // Initials are read once when the view is built, so they stay the same until the header is
        // rebuilt.
        avatar.setText(SyveroIdAuthManager.getInitials(this));
        avatar.setGravity(Gravity.CENTER);
        avatar.setTypeface(UiKit.extraBold(this));
        avatar.setTextSize(11.0F);
        avatar.setTextColor(Color.WHITE);
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setCornerRadius(UiKit.dp(this, 12.0F));
        avatarBg.setColor(Color.parseColor("#10B981"));
        avatarBg.setStroke(UiKit.dp(this, 1.5F), Color.parseColor("#34D399"));
        avatar.setBackground(avatarBg);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(UiKit.dp(this, 36.0F), UiKit.dp(this, 36.0F));
        avatarParams.setMargins(UiKit.dp(this, 3.0F), 0, 0, 0);
        avatar.setLayoutParams(avatarParams);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity.this is passed twice, once as the context and once as the callback
                // for the sheet.
                SyveroIdAuthManager.showAccountProfileSheet(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        return avatar;
    }

    /**
     * Builds one segment of a mode switcher: the active segment gets a filled rounded background
     * in activeColor with bold white text, and an inactive one gets secondary text and no
     * background, so the parent shows through.
     */
    private TextView workspaceModeTab(String label, boolean active, int activeColor, View.OnClickListener listener) {
        TextView tab = new TextView(this);
        tab.setText(label);
        tab.setSingleLine(true);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(11.4F);
        tab.setTypeface(active ? UiKit.bold(this) : UiKit.medium(this));
        tab.setTextColor(active ? Color.WHITE : UiKit.textSecondary(this));
        if (active) {
            GradientDrawable activeBg = new GradientDrawable();
            activeBg.setColor(activeColor);
            activeBg.setCornerRadius(UiKit.dp(this, 11.0F));
            tab.setBackground(activeBg);
        }
        tab.setPadding(UiKit.dp(this, 8.0F), UiKit.dp(this, 7.0F), UiKit.dp(this, 8.0F), UiKit.dp(this, 7.0F));
        tab.setOnClickListener(listener);
        return tab;
    }

    /**
     * Builds the five-slot bar for one mode and records the four tab views in the shared arrays.
     * Each click listener captures isPersonal, so a bar always writes to the selected-tab field of
     * the mode it was built for.
     */
    private LinearLayout buildBottomNavigationBar(boolean isPersonal) {
        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable barBg = new GradientDrawable();
        barBg.setColor(UiKit.bgHeader(this));
        barBg.setCornerRadius(UiKit.dp(this, 24));
        barBg.setStroke(1, UiKit.borderSubtle(this));
        bottomBar.setBackground(barBg);
        bottomBar.setPadding(UiKit.dp(this, 6), UiKit.dp(this, 6), UiKit.dp(this, 6), UiKit.dp(this, 6));
        bottomBar.setElevation(UiKit.dp(this, 10));

        int[] iconMap;
        String[] labelMap;
        // Both arrays hold five entries so that iconMap[i] and labelMap[i] line up with slot i.
        // Entry 2 fills the center position, but the center branch builds its own icon and shows
        // no label.
        if (isPersonal) {
            iconMap = new int[]{UiKit.VectorIconView.ICON_HOME, UiKit.VectorIconView.ICON_WALLET, UiKit.VectorIconView.ICON_PLUS, UiKit.VectorIconView.ICON_SWAP, UiKit.VectorIconView.ICON_COIN};
            labelMap = new String[]{
                    I18n.tr(this, "خلاصه", "Overview", "ملخص", "Обзор"),
                    I18n.tr(this, "کیف\u200cپول\u200cها", "Wallets", "المحافظ", "Кошельки"),
                    "+",
                    I18n.tr(this, "تراکنش\u200cها", "Activity", "العمليات", "Операции"),
                    I18n.tr(this, "تنظیمات", "Settings", "الإعدادات", "Настройки")
            };
        } else {
            iconMap = new int[]{UiKit.VectorIconView.ICON_HOME, UiKit.VectorIconView.ICON_INVOICE, UiKit.VectorIconView.ICON_PLUS, UiKit.VectorIconView.ICON_TREASURY, UiKit.VectorIconView.ICON_LEDGER};
            labelMap = new String[]{
                    I18n.tr(this, "داشبورد", "Pulse", "الرئيسية", "Обзор"),
                    I18n.tr(this, "تجاری", "Sales/Inv", "المبيعات", "Продажи"),
                    "+",
                    I18n.tr(this, "خزانه", "Treasury", "الخزينة", "Казна"),
                    I18n.tr(this, "دفترکل", "Ledger", "الأستاذ", "Учёт")
            };
        }

        for (int i = 0; i < 5; i++) {
            // Slot 2 becomes a gradient circle that opens the quick action sheet; it neither
            // changes the selected tab nor goes into the arrays, which is why updateNavHighlight
            // skips it.
            if (i == 2) {
                FrameLayout centerBtnFrame = new FrameLayout(this);
                FrameLayout fabCircle = new FrameLayout(this);
                GradientDrawable fabBg = UiKit.gradientDrawable(
                        isPersonal ? Color.parseColor("#2563EB") : UiKit.primaryAccent(this),
                        isPersonal ? Color.parseColor("#38BDF8") : UiKit.secondaryAccent(this),
                        24, this);
                fabCircle.setBackground(fabBg);
                UiKit.VectorIconView addIcon = new UiKit.VectorIconView(this, UiKit.VectorIconView.ICON_PLUS, Color.WHITE);
                fabCircle.addView(addIcon, new FrameLayout.LayoutParams(UiKit.dp(this, 22), UiKit.dp(this, 22), Gravity.CENTER));
                centerBtnFrame.addView(fabCircle, new FrameLayout.LayoutParams(UiKit.dp(this, 48), UiKit.dp(this, 46), Gravity.CENTER));
                centerBtnFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppDialogs.showQuickActionSheet(MainActivity.this, dbHelper, MainActivity.this);
                    }
                });
                // Weight 1.05 against 1.0 for each tab makes the center slot slightly wider: out
                // of a total weight of 5.05 it takes about 20.8% of the bar, and each tab about
                // 19.8%.
                bottomBar.addView(centerBtnFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.05f));
            } else {
                LinearLayout tabLayout = new LinearLayout(this);
                tabLayout.setOrientation(LinearLayout.VERTICAL);
                tabLayout.setGravity(Gravity.CENTER);
                tabLayout.setPadding(UiKit.dp(this, 4), UiKit.dp(this, 5), UiKit.dp(this, 4), UiKit.dp(this, 5));
                UiKit.VectorIconView tabIcon = new UiKit.VectorIconView(this, iconMap[i], UiKit.textSecondary(this));
                tabLayout.addView(tabIcon, new LinearLayout.LayoutParams(UiKit.dp(this, 20), UiKit.dp(this, 20)));
                TextView tabName = new TextView(this);
                tabName.setText(labelMap[i]);
                tabName.setSingleLine(true);
                tabName.setGravity(Gravity.CENTER);
                tabName.setTextSize(10.2f);
                tabName.setTypeface(UiKit.medium(this));
                tabName.setPadding(0, UiKit.dp(this, 2), 0, 0);
                tabLayout.addView(tabName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The anonymous listener needs a final copy of the loop index to capture.
                final int slot = i;
                tabLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The query is cleared and the slot stored before rendering, because
                        // renderActiveWorkspaceContent reads the tab fields. The scroll to the top
                        // comes last, so it applies to the new content.
                        activeSearchQuery = "";
                        if (isPersonal) {
                            personalTab = slot;
                        } else {
                            corpTab = slot;
                        }
                        renderActiveWorkspaceContent();
                        mainScroll.smoothScrollTo(0, 0);
                    }
                });
                navTabViews[i] = tabLayout;
                navIcons[i] = tabIcon;
                navLabels[i] = tabName;
                bottomBar.addView(tabLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            }
        }
        return bottomBar;
    }

    /**
     * Colors the selected tab of the given mode with that mode's accent and resets all other tabs;
     * slot 2 and slots not yet built are skipped.
     */
    private void updateNavHighlight(boolean isPersonal) {
        int activeIndex = isPersonal ? personalTab : corpTab;
        int accentColor = isPersonal ? Color.parseColor("#3B82F6") : UiKit.primaryAccent(this);
        for (int i = 0; i < 5; i++) {
            if (i == 2 || navTabViews[i] == null) {
                continue;
            }
            boolean active = (i == activeIndex);
            navIcons[i].setColor(active ? accentColor : UiKit.textSecondary(this));
            navLabels[i].setTextColor(active ? accentColor : UiKit.textSecondary(this));
            navLabels[i].setTypeface(active ? UiKit.bold(this) : UiKit.medium(this));
            if (active) {
                GradientDrawable activeBg = new GradientDrawable();
                // The tint reuses the accent's RGB values with alpha 38 of 255 (about 15%) on dark
                // themes and 20 (about 8%) on light ones.
                activeBg.setColor(Color.argb(UiKit.isDark(this) ? 38 : 20, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
                activeBg.setCornerRadius(UiKit.dp(this, 16));
                navTabViews[i].setBackground(activeBg);
            } else {
                navTabViews[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * The mode is read on every call, so a mode change made elsewhere shows at the next render.
     * Any value other than PERSONAL, including null, is treated as corporate.
     */
    private void renderActiveWorkspaceContent() {
        boolean isPersonal = "PERSONAL".equals(UiKit.getWorkspaceMode(this));
        updateNavHighlight(isPersonal);
        // Removing all views first means each render starts from an empty container, with the
        // update banner, when present, placed at the top.
        contentContainer.removeAllViews();

        // The banner is given this method as its refresh callback; a null result means no banner
        // is added.
        View banner = AppUpdateManager.buildUpdateAvailableBanner(this, new Runnable() {
            @Override
            public void run() {
                renderActiveWorkspaceContent();
            }
        });
        if (banner != null) {
            contentContainer.addView(banner);
        }

        if (isPersonal) {
            // Tab clicks never store slot 2, so any value other than 0, 1 or 3, such as 4, falls
            // through to the settings tab.
            if (personalTab == 0) renderPersonalOverviewTab();
            else if (personalTab == 1) renderPersonalWalletsTab();
            else if (personalTab == 3) renderPersonalTransactionsTab();
            else renderPersonalSettingsTab();
        } else {
            // Until any organization exists, the onboarding view replaces all corporate tabs and
            // corpTab is ignored.
            if (!dbHelper.hasAnyOrganization()) {
                renderEmptyCorporateOnboarding();
                return;
            }
            if (corpTab == 0) renderCorporateDashboardTab();
            else if (corpTab == 1) renderCorporateCommercialTab();
            else if (corpTab == 3) renderCorporateTreasuryTab();
            else renderCorporateLedgerAndOrgsTab();
        }
    }

    /*
     * Builds the personal-finance screen into contentContainer. It adds a hero card with net worth,
     * inflow and spending converted to the personal base currency, then a row of quick-action tiles
     * and a four-chip sub-tab bar, and then cards chosen by personalSubTab. Tapping a chip stores the
     * chosen index and calls renderActiveWorkspaceContent, so the screen is rebuilt from the new field
     * value. Every dialog and card builder receives dbHelper as its data source and this activity as
     * its callback argument. The method only appends views and never removes any from
     * contentContainer.
     */

    /**
     * The activity passes itself as the Refreshable/ShellRebuilder argument to AppDialogs,
     * HolooProSuite, EnterpriseV7Suite and SyveroBankBridge calls, so those helpers can call back into
     * it after they change data.
     */

    /**
     * Always draws the hero card, quick actions and chip bar. Tabs 1 and 3 then add two cards and
     * return early. Tab 2 adds two cards plus the obligations card, and tab 0 adds the health and
     * bridge cards plus the category chart and recent activity.
     */
    private void renderPersonalOverviewTab() {
        String baseCur = I18n.getPersonalBaseCurrency(this);
        // Net worth is wallets plus investments plus savings boxes minus remaining loans, all
        // already in the base currency. For example, 1,000 + 500 + 200 − 300 gives 1,400.
        long netWorth = dbHelper.getPersonalTotalNetWorthInBase(this) + dbHelper.getPersonalTotalInvestmentsInBase(this) + dbHelper.getPersonalTotalSavingsBoxesInBase(this) - dbHelper.getPersonalRemainingLoansInBase(this);
        // Income and expense totals are fetched once here and reused only by the hero mini stats.
        long totalInc = dbHelper.getPersonalTotalByKindInBase(this, "INCOME");
        long totalExp = dbHelper.getPersonalTotalByKindInBase(this, "EXPENSE");

        // -- Header Aurora Hero Container --
        UiKit.AuroraHeroContainer heroCard = new UiKit.AuroraHeroContainer(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the card spans the width and sizes its
        // height to its content.
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
        hp.setMargins(UiKit.dp(this, 4f), UiKit.dp(this, 4f), UiKit.dp(this, 4f), UiKit.dp(this, 8f));
        heroCard.setLayoutParams(hp);
        
        LinearLayout hTop = new LinearLayout(this); hTop.setOrientation(LinearLayout.HORIZONTAL); hTop.setGravity(Gravity.CENTER_VERTICAL);
        hTop.addView(heroPillTag(I18n.tr(this, "فضای حسابداری شخصی · مستقل", "Personal Space · Private", "المحاسبة الشخصية", "Личное пространство")));
        // A zero-width spacer with weight 1 takes all free space, which pushes the base-currency
        // pill to the opposite edge from the space tag.
        hTop.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView basePill = heroPillTag(I18n.tr(this, "ارز پیش‌فرض: ", "Base: ", "العملة: ", "Валюта: ") + baseCur + " ▾");
        // The modal gets this activity as its callback, so a change of base currency can come back
        // here for a redraw.
        basePill.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { AppDialogs.showPersonalCurrencySettingsModal(MainActivity.this, MainActivity.this); } });
        hTop.addView(basePill); heroCard.addView(hTop);
        
        TextView netWorthLabel = new TextView(this); netWorthLabel.setText(I18n.tr(this, "خالص دارایی کیف‌پول‌های شخصی (تجمیعی)", "Total Personal Net Worth (Converted)", "إجمالي الثروة الشخصية", "Чистый личный капитал"));
        netWorthLabel.setTypeface(UiKit.medium(this)); netWorthLabel.setTextSize(11.5f); netWorthLabel.setTextColor(Color.parseColor("#CBD5E1"));
        netWorthLabel.setPadding(0, UiKit.dp(this, 12f), 0, UiKit.dp(this, 2f)); heroCard.addView(netWorthLabel);
        TextView netWorthValue = new TextView(this); netWorthValue.setText(maskOrFmt(netWorth, baseCur));
        netWorthValue.setTypeface(UiKit.extraBold(this)); netWorthValue.setTextSize(23f); netWorthValue.setTextColor(Color.WHITE); heroCard.addView(netWorthValue);
        
        LinearLayout hrow = new LinearLayout(this); hrow.setOrientation(LinearLayout.HORIZONTAL); hrow.setPadding(0, UiKit.dp(this, 14f), 0, 0);
        hrow.addView(heroMiniStat(I18n.tr(this, "دریافتی‌های شخصی", "Total Inflow", "الدخل الشخصي", "Доходы"), "+" + maskOrFmt(totalInc, baseCur), "#34D399"), new LinearLayout.LayoutParams(0, -2, 1));
        // A fixed 8dp gap sits between two equal-weight columns, so the two stats always split the
        // remaining width evenly.
        hrow.addView(new View(this), new LinearLayout.LayoutParams(UiKit.dp(this, 8f), 1));
        hrow.addView(heroMiniStat(I18n.tr(this, "هزینه‌های شخصی", "Total Spending", "المصروفات", "Расходы"), "−" + maskOrFmt(totalExp, baseCur), "#FCA5A5"), new LinearLayout.LayoutParams(0, -2, 1));
        heroCard.addView(hrow);
        contentContainer.addView(heroCard);

        // -- Quick Action row --
        LinearLayout quickRow = new LinearLayout(this); quickRow.setOrientation(LinearLayout.HORIZONTAL); quickRow.setPadding(UiKit.dp(this, 2f), UiKit.dp(this, 2f), UiKit.dp(this, 2f), UiKit.dp(this, 6f));
        // The boolean picks the default kind of the transaction modal: false here for spending,
        // true on the next line for income.
        quickRow.addView(quickActionTile(UiKit.VectorIconView.ICON_SEND, Color.parseColor("#F43F5E"), I18n.tr(this, "ثبت هزینه", "Spend", "مصروف", "Расход"), new View.OnClickListener() { @Override public void onClick(View v) { AppDialogs.showPersonalTxModalWithDefault(MainActivity.this, dbHelper, false, MainActivity.this); } }), new LinearLayout.LayoutParams(0, -2, 1));
        quickRow.addView(quickActionTile(UiKit.VectorIconView.ICON_RECEIVE, Color.parseColor("#10B981"), I18n.tr(this, "ثبت درآمد", "Income", "دخل", "Доход"), new View.OnClickListener() { @Override public void onClick(View v) { AppDialogs.showPersonalTxModalWithDefault(MainActivity.this, dbHelper, true, MainActivity.this); } }), new LinearLayout.LayoutParams(0, -2, 1));
        quickRow.addView(quickActionTile(UiKit.VectorIconView.ICON_SWAP, Color.parseColor("#3B82F6"), I18n.tr(this, "انتقال ارزی", "FX Swap", "تحويل", "Перевод"), new View.OnClickListener() { @Override public void onClick(View v) { AppDialogs.showWalletTransferModal(MainActivity.this, dbHelper, MainActivity.this); } }), new LinearLayout.LayoutParams(0, -2, 1));
        quickRow.addView(quickActionTile(UiKit.VectorIconView.ICON_INVOICE, Color.parseColor("#0EA5E9"), I18n.tr(this, "پیامک بانکی", "Bank SMS", "رسالة بنكية", "СМС банка"), new View.OnClickListener() { @Override public void onClick(View v) { HolooProSuite.showSmartBankSmsModal(MainActivity.this, dbHelper, "", MainActivity.this); } }), new LinearLayout.LayoutParams(0, -2, 1));
        contentContainer.addView(quickRow);

        // -- Sub navigation filter bar --
        HorizontalScrollView filtersScroll = new HorizontalScrollView(this); filtersScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout fRow = new LinearLayout(this); fRow.setOrientation(LinearLayout.HORIZONTAL); fRow.setPadding(UiKit.dp(this, 4f), UiKit.dp(this, 2f), UiKit.dp(this, 4f), UiKit.dp(this, 8f));
        String[] subTabLabels = {
                I18n.tr(this, "📊 سلامت و داشبورد", "📊 Health & Overview", "📊 الصحة المالية", "📊 Обзор и индекс"),
                I18n.tr(this, "📈 پورتفوی طلا و ارز", "📈 Gold & FX Portfolio", "📈 محفظة الذهب", "📈 Золото и портфель"),
                I18n.tr(this, "🎯 پس‌انداز و وام", "🎯 Vaults & Loans", "🎯 الادخار والقروض", "🎯 Копилки и кредиты"),
                I18n.tr(this, "👥 دنگ سفر و بودجه", "👥 Split Bills & Budgets", "👥 \u062a\u0642\u0633\u064a\u0645 \u0648\u0645\u064a\u0632\u0627\u0646\u064a\u0629", "👥 Совместные и бюджет")
        };
        // The bound 4 is hard-coded and must match subTabLabels and the branches below. Adding a
        // label without changing it leaves the new chip unshown.
        for (int i = 0; i < 4; i++) {
            // A final copy of the loop index is needed because the anonymous listener captures it.
            // Capturing i directly would not compile.
            final int selPsi = i;
            // The chip is drawn as selected when its index equals the current personalSubTab.
            TextView chip = filterChip(subTabLabels[i], personalSubTab == i);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    personalSubTab = selPsi;
                    // The screen is rebuilt instead of patched, so every card re-reads the
                    // database with the new tab index.
                    renderActiveWorkspaceContent();
                }
            });
            fRow.addView(chip);
        }
        filtersScroll.addView(fRow); contentContainer.addView(filtersScroll);

        // Tabs 1 and 3 return here, so only tabs 0 and 2 reach the section below.
        if (personalSubTab == 1) {
            // -- TAB 1: پورتفوی طلا و ارز --
            contentContainer.addView(EnterpriseV7Suite.buildInvestmentPortfolioCard(this, dbHelper, this));
            contentContainer.addView(SyveroBankBridge.buildBridgeBannerCard(this, dbHelper, this));
            return;
        } else if (personalSubTab == 2) {
            // -- TAB 2: پس‌انداز و وام --
            contentContainer.addView(HolooProSuite.buildPersonalSavingsBoxesCard(this, dbHelper, this));
            contentContainer.addView(HolooProSuite.buildPersonalBankLoansCard(this, dbHelper, this));
        } else if (personalSubTab == 3) {
            // -- TAB 3: دنگ سفر و بودجه --
            contentContainer.addView(EnterpriseV7Suite.buildSplitExpensesCard(this, dbHelper, this));
            contentContainer.addView(HolooProSuite.buildCategoryBudgetsAndTagsCard(this, dbHelper, this));
            return;
        } else {
            // -- TAB 0: سلامت و داشبورد (Overview) --
            contentContainer.addView(EnterpriseV7Suite.buildFinancialHealthCard(this, dbHelper));
            contentContainer.addView(SyveroBankBridge.buildBridgeBannerCard(this, dbHelper, this));
        }

        // -- Debt & Receivables Ledger Card --
        if (personalSubTab == 2) {
            // Payables include both PAYABLE and SUBSCRIPTION obligations. Receivables are summed
            // separately, so each open obligation counts on exactly one side.
            long totalPayable = dbHelper.getPersonalOpenObligationTotalInBase(this, "PAYABLE") + dbHelper.getPersonalOpenObligationTotalInBase(this, "SUBSCRIPTION");
            long totalRec = dbHelper.getPersonalOpenObligationTotalInBase(this, "RECEIVABLE");
            
            LinearLayout debtCard = UiKit.card(this, I18n.tr(this, "سررسید طلب، بدهی، اقساط و اشتراک‌ها", "Debts, Loans & Subscriptions", "الديون والأقساط والاشتراكات", "Долги, кредиты и подписки"), I18n.tr(this, "طلب شما: +", "Owed to you: +", "لك: +", "Вам должны: +") + maskOrFmt(totalRec, baseCur) + "   ·   " + I18n.tr(this, "تعهد پرداخت: −", "Payable: −", "عليك: −", "К оплате: −") + maskOrFmt(totalPayable, baseCur));
            Button btnAddObl = UiKit.outlineButton(this, I18n.tr(this, "+ ثبت طلب، بدهی، قسط یا اشتراک ماهانه", "+ Add Debt / Loan / Subscription", "+ إضافة دين أو اشتراك", "+ Добавить долг / кредит / подписку"), Color.parseColor("#EC4899"));
            btnAddObl.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { AppDialogs.showPersonalObligationModal(MainActivity.this, dbHelper, MainActivity.this); } });
            debtCard.addView(btnAddObl);
            
            // Only OPEN obligations are listed, ordered by due_date value with the earliest first
            // and capped at six rows. Older rows beyond six are not shown on this card.
            Cursor oblCur = dbHelper.getReadableDatabase().rawQuery(
                "SELECT id, kind, title, counterparty, amount, currency, due_date FROM personal_obligations WHERE status = 'OPEN' ORDER BY due_date ASC LIMIT 6", null);
            while (oblCur.moveToNext()) {
                // The column values are held in locals that are never reassigned, so the row's
                // click listener can capture them for the settle modal.
                int id = oblCur.getInt(0); String kind = oblCur.getString(1); String title = oblCur.getString(2); String party = oblCur.getString(3);
                long amt = oblCur.getLong(4); String curr = oblCur.getString(5); String dueDate = oblCur.getString(6);
                // Any kind other than RECEIVABLE, including SUBSCRIPTION, is drawn as outgoing,
                // with "−" and amber text.
                boolean isReceivable = "RECEIVABLE".equals(kind);
                
                LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackground(UiKit.subtleBoxDrawable(this, 12f)); row.setPadding(UiKit.dp(this, 11f), UiKit.dp(this, 9f), UiKit.dp(this, 11f), UiKit.dp(this, 9f));
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.setMargins(0, UiKit.dp(this, 4f), 0, UiKit.dp(this, 2f)); row.setLayoutParams(rp);
                
                LinearLayout infoCol = new LinearLayout(this); infoCol.setOrientation(LinearLayout.VERTICAL);
                TextView t1 = new TextView(this); t1.setText(title + (party != null && !party.isEmpty() ? " · " + party : ""));
                t1.setTypeface(UiKit.bold(this)); t1.setTextSize(11.8f); t1.setTextColor(UiKit.textPrimary(this)); infoCol.addView(t1);
                // Unlike the header totals, each row shows its amount in its own stored currency,
                // without conversion to the base currency.
                TextView t2 = new TextView(this); t2.setText(PersianUtils.formatDate(this, dueDate) + "  ·  " + (isReceivable ? "+" : "−") + maskOrFmt(amt, curr));
                t2.setTypeface(UiKit.medium(this)); t2.setTextSize(10.6f); t2.setTextColor(isReceivable ? Color.parseColor("#10B981") : Color.parseColor("#F59E0B")); infoCol.addView(t2);
                row.addView(infoCol, new LinearLayout.LayoutParams(0, -2, 1));
                
                row.addView(UiKit.badge(this, I18n.tr(this, "تسویه", "Settle", "تسوية", "Погасить"), isReceivable ? Color.parseColor("#10B981") : Color.parseColor("#EC4899")));
                // The settle modal receives the row's id, title, amount, currency and kind as they
                // were read, not re-queried at click time.
                row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { AppDialogs.showSettleObligationModal(MainActivity.this, dbHelper, id, title, amt, curr, kind, MainActivity.this); } });
                debtCard.addView(row);
            } oblCur.close(); contentContainer.addView(debtCard);
        } else {
            // -- Personal Category Spending Distributions (Only in Tab 0) --
            LinearLayout catCard = UiKit.card(this, I18n.tr(this, "ترکیب هزینه‌های شخصی بر اساس دسته‌بندی", "Personal Spending by Category", "توزيع المصروفات الشخصية", "Структура личных расходов"), I18n.tr(this, "محاسبه‌شده به ارز پیش‌فرض انتخابی (" + baseCur + ")", "Converted into " + baseCur, "محسوب بعملة " + baseCur, "В пересчёте на " + baseCur));
            // Expense rows whose category equals the literal in the WHERE clause are skipped, so
            // they add nothing to the chart.
            Cursor catCur = dbHelper.getReadableDatabase().rawQuery("SELECT category, amount, currency FROM personal_transactions WHERE kind='EXPENSE' AND category != 'انتقال بین کیف‌پول‌ها'", null);
            // The four labels line up by index with catTotals and with the four colours passed to
            // the chart.
            String[] catNames = {I18n.t(this, "مسکن و قبوض", "Housing"), I18n.t(this, "خوراک و خرید", "Living"), I18n.t(this, "اشتراک و سرور", "Tech/Cloud"), I18n.t(this, "سایر هزینه‌ها", "Other")};
            long[] catTotals = {0, 0, 0, 0};
            while (catCur.moveToNext()) {
                String cat = catCur.getString(0); long amt = catCur.getLong(1); String curr = catCur.getString(2);
                // Each row is converted on its own before bucketing, so mixed-currency expenses
                // add up in the base currency.
                long converted = I18n.convertCurrency(this, amt, curr, baseCur);
                // Buckets are matched by substring in the order Housing, Food, Cloud, Other, and
                // the first match wins. For example, "Food & Groceries" contains "Food" and goes
                // into bucket 1, shown as "Living", while an unmatched "Travel" goes into bucket
                // 3.
                if (cat.contains("مسکن") || cat.contains("Housing")) catTotals[0] += converted; else if (cat.contains("خوراک") || cat.contains("Food")) catTotals[1] += converted; else if (cat.contains("سرور") || cat.contains("هوش") || cat.contains("Cloud")) catTotals[2] += converted; else catTotals[3] += converted;
            } catCur.close();
            ProCharts.DonutBreakdownChartView chart = new ProCharts.DonutBreakdownChartView(this, baseCur, catNames, catTotals, new int[]{Color.parseColor("#3B82F6"), Color.parseColor("#10B981"), Color.parseColor("#8B5CF6"), Color.parseColor("#F59E0B")});
            // The chart gets a fixed height of 165dp and the full card width.
            catCard.addView(chart, new LinearLayout.LayoutParams(-1, UiKit.dp(this, 165f)));
            contentContainer.addView(catCard);

            // -- Personal Activity logs (Only in Tab 0) --
            LinearLayout actCard = UiKit.card(this, I18n.tr(this, "آخرین تراکنش‌های شخصی", "Recent Personal Activity", "أحدث العمليات الشخصية", "Последние личные операции"), I18n.tr(this, "فقط تراکنش‌های کیف‌پول‌های شخصی شما", "Isolated from all company books", "منفصل عن الشركات", "Отдельно от компаний"));
            // Recent transaction rows are appended into actCard by appendPersonalTxRows with the
            // arguments 5, 0 and "" before the card is added to the container.
            appendPersonalTxRows(actCard, 5, 0, "");
            contentContainer.addView(actCard);
        }
    }

    /*
     * Builds the personal-finance part of the main screen: a row of wallet cards and a searchable,
     * filterable ledger of personal transactions. Each render method reads the local SQLite data
     * through dbHelper and appends freshly built views to contentContainer. Buttons, cards and chips
     * hand off to AppDialogs and PdfReportEngine, passing this activity as the callback so the screen
     * can be redrawn afterwards. The chosen filter and search text live in fields, so a full redraw
     * through renderActiveWorkspaceContent comes back in the same state, while typing only rebuilds
     * the ledger list.
     */

    /**
     * EN: Main activity entry.
     * FA: مدخل اصلی اکتیویتی.
     */

    /**
     * Adds an action row followed by one gradient card per wallet. Each card shows the wallet's
     * own balance and, for foreign-currency wallets, that balance converted to the personal base
     * currency.
     */
    private void renderPersonalWalletsTab() {
        String baseCur = I18n.getPersonalBaseCurrency(this);

        // Action Level Row
        LinearLayout actLl = new LinearLayout(this);
        actLl.setOrientation(LinearLayout.HORIZONTAL);
        actLl.setPadding(UiKit.dp(this, 4), UiKit.dp(this, 2), UiKit.dp(this, 4), UiKit.dp(this, 6));

        Button newWalBtn = UiKit.primaryButton(this, I18n.t(this, "+ کیف‌پول جدید", "+ New Wallet"), Color.parseColor("#3B82F6"));
        newWalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDialogs.showNewWalletModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });

        Button exchBtn = UiKit.outlineButton(this, I18n.t(this, "انتقال / تبدیل ارز", "FX Transfer"), UiKit.primaryAccent(this));
        exchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDialogs.showWalletTransferModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });

        // Zero width with weight 1 makes the two buttons share the row equally. One params object
        // serves both buttons because they need identical sizing.
        LinearLayout.LayoutParams btnP = new LinearLayout.LayoutParams(0, -2, 1.0f);
        btnP.setMargins(UiKit.dp(this, 3), 0, UiKit.dp(this, 3), 0);
        actLl.addView(newWalBtn, btnP);
        actLl.addView(exchBtn, btnP);
        contentContainer.addView(actLl);

        // Wallet card gradient pairs
        int[][] gradientPairs = {
                {Color.parseColor("#0F172A"), Color.parseColor("#0D9488")},
                {Color.parseColor("#1E1B4B"), Color.parseColor("#4F46E5")},
                {Color.parseColor("#172554"), Color.parseColor("#0284C7")},
                {Color.parseColor("#3B0764"), Color.parseColor("#9333EA")}
        };

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Ordering by id keeps the cards, and therefore their colours, in creation order from one
        // redraw to the next.
        Cursor c = db.rawQuery("SELECT name, currency FROM personal_wallets ORDER BY id ASC", null);
        int idx = 0;
        while (c.moveToNext()) {
            String cName = c.getString(0);
            String cCur = c.getString(1);
            long nativeBal = dbHelper.getWalletBalance(cName);
            // The balance is converted from the wallet's currency into the base currency read once
            // above. It is only displayed when the two currencies differ.
            long convertedBal = I18n.convertCurrency(this, nativeBal, cCur, baseCur);

            // The colour pairs cycle through the four entries, so the fifth wallet (idx 4) reuses
            // the first pair because 4 % 4 = 0.
            int[] pair = gradientPairs[idx % 4];
            idx++;

            // Vibrant Credit Cards layout
            LinearLayout cardL = new LinearLayout(this);
            cardL.setOrientation(LinearLayout.VERTICAL);
            cardL.setBackground(UiKit.gradientDrawable(pair[0], pair[1], 22f, this));
            cardL.setPadding(UiKit.dp(this, 18), UiKit.dp(this, 16), UiKit.dp(this, 18), UiKit.dp(this, 16));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.setMargins(UiKit.dp(this, 4), UiKit.dp(this, 6), UiKit.dp(this, 4), UiKit.dp(this, 6));
            cardL.setLayoutParams(cardParams);

            // Wallet name & currency tag
            LinearLayout tRow = new LinearLayout(this);
            tRow.setOrientation(LinearLayout.HORIZONTAL);
            tRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView nT = new TextView(this);
            nT.setText(cName);
            nT.setTypeface(UiKit.bold(this));
            nT.setTextSize(14f);
            nT.setTextColor(Color.WHITE);
            tRow.addView(nT, new LinearLayout.LayoutParams(0, -2, 1.0f));

            tRow.addView(heroPillTag(cCur)); // currency badge
            cardL.addView(tRow);

            // Large Balance text
            TextView bT = new TextView(this);
            bT.setText(maskOrFmt(nativeBal, cCur));
            bT.setTypeface(UiKit.extraBold(this));
            bT.setTextSize(20f);
            bT.setTextColor(Color.WHITE);
            bT.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 4));
            cardL.addView(bT);

            // Converted standard equivalence sub-text
            if (!cCur.equalsIgnoreCase(baseCur)) {
                TextView eqT = new TextView(this);
                eqT.setText("≈ " + maskOrFmt(convertedBal, baseCur));
                eqT.setTypeface(UiKit.medium(this));
                eqT.setTextSize(11.2f);
                eqT.setTextColor(Color.parseColor("#BAE6FD"));
                cardL.addView(eqT);
            }

            // cName is declared inside the loop, so each listener captures its own wallet name for
            // the inspector dialog.
            cardL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppDialogs.showWalletInspectorModal(MainActivity.this, dbHelper, cName, MainActivity.this);
                }
            });

            contentContainer.addView(cardL);
        }
        // The cursor is closed only after every card has been built.
        c.close();
    }

    /**
     * Builds the ledger card: search box, filter chips, export chips and the transaction list,
     * with the list filled from the current filter and search fields.
     */
    private void renderPersonalTransactionsTab() {
        LinearLayout masterCard = UiKit.card(this, I18n.tr(this,
                "دفتر تراکنش‌های شخصی", "Personal Transactions Ledger", "سجل العمليات الشخصية", "Журнал личных операций"),
                I18n.tr(this, "جستجو، فیلتر و خروجی اکسل مستقل از شرکت‌ها", "Search, filter & export personal CSV", "بحث وتصدير مستقل", "Поиск и экспорт CSV"));

        // Search edit
        final EditText searchEt = UiKit.input(this, I18n.t(this, "جستجو در دسته‌بندی، کیف‌پول یا شرح...", "Search category, wallet or note..."), false);
        // Restores the text from the previous render. This runs before the text watcher is
        // attached, so it does not trigger an extra list reload.
        searchEt.setText(activeSearchQuery);
        masterCard.addView(searchEt);

        // Action chips
        LinearLayout chipRow = new LinearLayout(this);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);
        chipRow.setPadding(0, UiKit.dp(this, 8), 0, UiKit.dp(this, 4));

        String[] filterTabs = {
                I18n.t(this, "همه", "All"),
                I18n.t(this, "درآمدها (+)", "Income (+)"),
                I18n.t(this, "هزینه‌ها (−)", "Expenses (−)")
        };

        for (int i = 0; i < 3; i++) {
            final int fIdx = i;
            // The chip at the current personalFilter index is drawn as selected. Index i lines up
            // with the 0/1/2 filter codes.
            TextView sc = filterChip(filterTabs[i], personalFilter == i);
            sc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    personalFilter = fIdx;
                    // The current search text is saved first, because the full redraw builds a new
                    // search box from activeSearchQuery.
                    activeSearchQuery = searchEt.getText().toString().trim();
                    MainActivity.this.renderActiveWorkspaceContent();
                }
            });
            chipRow.addView(sc);
        }

        View cSpace = new View(this);
        // A zero-width spacer with weight 1 takes up the leftover space and pushes the PDF and CSV
        // chips to the far end of the row.
        chipRow.addView(cSpace, new LinearLayout.LayoutParams(0, 1, 1));

        // PDF Action
        TextView cPdf = filterChip(I18n.t(this, "PDF دارایی", "Wealth PDF"), false);
        cPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PdfReportEngine.exportAndSharePersonalWealthPdf(MainActivity.this, dbHelper);
            }
        });
        chipRow.addView(cPdf);

        TextView cCsv = filterChip(I18n.t(this, "خروجی CSV", "Export CSV"), false);
        cCsv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PdfReportEngine.exportAndSharePersonalCsv(MainActivity.this, dbHelper);
            }
        });
        chipRow.addView(cCsv);

        masterCard.addView(chipRow);

        // Table rows
        final LinearLayout listWrap = new LinearLayout(this);
        listWrap.setOrientation(LinearLayout.VERTICAL);
        // The list shows at most the 60 newest rows of the chosen kind that match the search.
        appendPersonalTxRows(listWrap, 60, personalFilter, activeSearchQuery);
        masterCard.addView(listWrap);

        // Typing clears and refills only listWrap instead of redrawing the whole tab, so the
        // search field itself is never recreated while the user types.
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                activeSearchQuery = s.toString().trim();
                listWrap.removeAllViews();
                appendPersonalTxRows(listWrap, 60, personalFilter, activeSearchQuery);
            }
        });

        contentContainer.addView(masterCard);
    }

    /**
     * Queries the rows filtered by kind, newest first, keeps in memory only the rows matching
     * searchQ and appends one tappable row each, up to limit matches, so older rows are searched
     * too.
     */
    private void appendPersonalTxRows(LinearLayout listWrap, int limit, int filterVal, String searchQ) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "SELECT id, date, kind, wallet_name, category, amount, currency, note, project_tag FROM personal_transactions WHERE 1=1";
        // Filter codes other than 1 or 2, including 0, add no kind condition, so both incomes and
        // expenses are shown.
        if (filterVal == 1) sql += " AND kind='INCOME'";
        else if (filterVal == 2) sql += " AND kind='EXPENSE'";

        sql += " ORDER BY id DESC";
        Cursor c = db.rawQuery(sql, null);

        // A null query becomes empty, and an empty query matches every fetched row.
        String query = searchQ != null ? searchQ.toLowerCase() : "";

        // Counts the rows that survive the search filter; it caps the list and decides whether the
        // empty-state label is shown.
        int shown = 0;
        while (shown < limit && c.moveToNext()) {
            int id = c.getInt(0);
            String date = c.getString(1);
            String kind = c.getString(2);
            String wallet = c.getString(3);
            String cat = c.getString(4);
            long amount = c.getLong(5);
            String cur = c.getString(6);
            String note = c.getString(7);
            String tag = c.getString(8);

            if (!query.isEmpty()) {
                // Wallet, category, note and tag are joined with spaces and lowercased, then
                // searched as a substring. For example, the query "food" matches category "Food".
                // A null note or tag counts as empty text.
                String comp = (wallet + " " + cat + " " + (note == null ? "" : note) + " " + (tag == null ? "" : tag)).toLowerCase();
                if (!comp.contains(query)) continue;
            }

            shown++;
            // Any kind other than exactly "INCOME" is drawn as an expense, with the rose colour,
            // icon 14 and a minus sign.
            boolean isInc = "INCOME".equals(kind);
            int accentColor = Color.parseColor(isInc ? "#10B981" : "#F43F5E");

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(UiKit.subtleBoxDrawable(this, 14));
            row.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 10), UiKit.dp(this, 12), UiKit.dp(this, 10));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 4));
            row.setLayoutParams(rowParams);

            // Icons squircle
            row.addView(UiKit.iconSquircle(this, isInc ? UiKit.VectorIconView.ICON_RECEIVE : UiKit.VectorIconView.ICON_SEND, accentColor, 36));

            // Content
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(UiKit.dp(this, 10), 0, UiKit.dp(this, 8), 0);

            TextView cT = new TextView(this);
            cT.setText(cat);
            cT.setTypeface(UiKit.bold(this));
            cT.setTextSize(12.4f);
            cT.setTextColor(UiKit.textPrimary(this));
            content.addView(cT);

            TextView vT = new TextView(this);
            // The tag and note parts are added only when they are non-empty, so missing fields
            // leave no stray separators.
            vT.setText(wallet + " · " + PersianUtils.formatDate(this, date) + (tag != null && !tag.isEmpty() ? " · #" + tag : "") + (note != null && !note.isEmpty() ? " · " + note : ""));
            vT.setTypeface(UiKit.regular(this));
            vT.setTextSize(10.6f);
            vT.setTextColor(UiKit.textSecondary(this));
            content.addView(vT);

            row.addView(content, new LinearLayout.LayoutParams(0, -2, 1.0f));

            TextView amtV = new TextView(this);
            // The sign comes from the kind column, and maskOrFmt formats the stored amount in the
            // row's own currency.
            amtV.setText((isInc ? "+" : "−") + maskOrFmt(amount, cur));
            amtV.setTypeface(UiKit.bold(this));
            amtV.setTextSize(12f);
            amtV.setTextColor(accentColor);
            row.addView(amtV);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(cat)
                            .setMessage(I18n.t(MainActivity.this, "آیا این تراکنش شخصی حذف شود؟", "Delete this personal transaction?"))
                            .setPositiveButton(I18n.t(MainActivity.this, "حذف", "Delete"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row's id is captured from the loop. After the delete, a
                                    // full redraw rebuilds the list from the database, so the
                                    // removed row disappears.
                                    dbHelper.deletePersonalTx(id);
                                    renderActiveWorkspaceContent();
                                }
                            }).setNegativeButton(I18n.t(MainActivity.this, "انصراف", "Cancel"), null).show();
                }
            });

            listWrap.addView(row);
        }
        c.close();

        // Covers both an empty query result and a search that filtered out every fetched row.
        if (shown == 0) {
            listWrap.addView(UiKit.label(this, I18n.t(this, "تراکنشی یافت نشد.", "No personal transactions found.")));
        }
    }

    /*
     * Builds the personal settings screen by appending views to contentContainer: one card of buttons,
     * then an update card, then a security and backup card, in that order. Each button opens a dialog
     * from AppDialogs or CloudSyncEngine. The activity is passed both as the context and as the
     * Refreshable or ShellRebuilder callback, so a dialog can redraw the screen after a change.
     * contentContainer must be set before rendering.
     */

    /*
     * The personal settings tab builds a card with buttons for the personal currency, the theme,
     * the app language, the FX calculator and cloud sync, then adds the update card and the
     * security and backup card.
     */

    private void renderPersonalSettingsTab() {
        LinearLayout card = UiKit.card(this, I18n.tr(this, "تنظیمات ارز، ظاهر و زبان", "Currency, Theme & Language", "إعدادات العملة والمظهر واللغة", "Валюта, тема и язык"), I18n.tr(this, "شخصی‌سازی کامل تجربه کاربری با حفظ پیش‌فرض سیستم", "System-default adaptive preferences with manual overrides", "تخصيص كامل", "Гибкие персональные настройки"));

        // All four language arguments are built before I18n.tr runs, so the currency lookup
        // happens four times per render. The label is fixed until the tab is rendered again.
        Button btnCurrency = UiKit.primaryButton(this, I18n.tr(this, "ارز پیش‌فرض شخصی و نرخ تبدیل (" + I18n.getPersonalBaseCurrency(this) + ")", "Personal Default Currency & FX (" + I18n.getPersonalBaseCurrency(this) + ")", "العملة الافتراضية الشخصية (" + I18n.getPersonalBaseCurrency(this) + ")", "Базовая валюта (" + I18n.getPersonalBaseCurrency(this) + ")"), Color.parseColor("#3B82F6"));
        btnCurrency.setOnClickListener(new View.OnClickListener() {
            // MainActivity.this is passed twice: once as the Activity, once as the callback
            // interface.
            @Override public void onClick(View v) { AppDialogs.showPersonalCurrencySettingsModal(MainActivity.this, MainActivity.this); }
        });
        card.addView(btnCurrency);

        Button btnTheme = UiKit.outlineButton(this, I18n.tr(this, "انتخاب تم گرافیکی (فعلی: " + UiKit.getThemePref(this) + ")", "Appearance Theme (Current: " + UiKit.getThemePref(this) + ")", "سمة المظهر (" + UiKit.getThemePref(this) + ")", "Тема оформления (" + UiKit.getThemePref(this) + ")"), UiKit.primaryAccent(this));
        // One LayoutParams object is shared by the theme, language, FX and sync buttons, so
        // changing its margins moves all four. The currency button keeps the params primaryButton
        // gave it.
        LinearLayout.LayoutParams pTheme = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pTheme.setMargins(0, UiKit.dp(this, 6), 0, UiKit.dp(this, 4));
        btnTheme.setLayoutParams(pTheme);
        btnTheme.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AppDialogs.showThemePickerSheet(MainActivity.this, MainActivity.this); }
        });
        card.addView(btnTheme);

        Button btnLang = UiKit.outlineButton(this, I18n.tr(this, "انتخاب زبان برنامه (فعلی: " + I18n.getSavedLanguagePref(this) + ")", "App Language (Current: " + I18n.getSavedLanguagePref(this) + ")", "لغة التطبيق (" + I18n.getSavedLanguagePref(this) + ")", "Язык приложения (" + I18n.getSavedLanguagePref(this) + ")"), UiKit.secondaryAccent(this));
        btnLang.setLayoutParams(pTheme);
        btnLang.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AppDialogs.showLanguagePickerSheet(MainActivity.this, MainActivity.this); }
        });
        card.addView(btnLang);

        Button btnFxCalc = UiKit.outlineButton(this, I18n.tr(this, "ماشین‌حساب تبدیل آنی ۱۴ ارز و طلا", "Instant 14-Asset FX Calculator", "حاسبة تحويل العملات الفورية", "Калькулятор конвертации 14 валют"), Color.parseColor("#F59E0B"));
        btnFxCalc.setLayoutParams(pTheme);
        btnFxCalc.setOnClickListener(new View.OnClickListener() {
            // Unlike the other dialogs, this one gets no refresh callback.
            @Override public void onClick(View v) { AppDialogs.showFxCalculatorModal(MainActivity.this); }
        });
        card.addView(btnFxCalc);

        Button btnSync = UiKit.primaryButton(this, I18n.tr(this, "☁ همگام‌سازی ابری با نسخه نیتیو دسکتاپ ویندوز", "☁ Sync with Windows Desktop & Cloud", "☁ المزامنة مع نسخة ويندوز والسحابة", "☁ Синхронизация с версией для Windows"), Color.parseColor("#2563EB"));
        btnSync.setLayoutParams(pTheme);
        btnSync.setOnClickListener(new View.OnClickListener() {
            // Gets the database helper as well as the activity and the refresh callback.
            @Override public void onClick(View v) { CloudSyncEngine.showCrossDeviceSyncModal(MainActivity.this, dbHelper, MainActivity.this); }
        });
        card.addView(btnSync);

        contentContainer.addView(card);

        contentContainer.addView(AppUpdateManager.buildSettingsUpdaterCard(this));

        appendSecurityAndBackupCard();
    }

    /*
     * Builds the corporate dashboard for the active organisation by reading balances and counts from
     * dbHelper and appending sections to contentContainer in a fixed order: the hero card, the
     * quick-action tiles, an optional alert row, the chart card, the treasury forecast card and the
     * recent-journal card. The method only appends views and never removes any. It expects dbHelper
     * and contentContainer to be assigned before it runs. The dashboardChartMode field is the one
     * piece of state that carries over between builds: a chart chip sets it and then calls
     * renderActiveWorkspaceContent.
     */

    /**
     * The activity passes itself as the callback argument to every AppDialogs call below, through the
     * Refreshable and ShellRebuilder interfaces it implements.
     */

    // ══════════════════════════════════════════════════════════
    // CORPORATE DASHBOARD
    // ══════════════════════════════════════════════════════════
    private void renderCorporateDashboardTab() {
        // The result is used without a null check, so an active organisation must exist.
        LocalAccountingDb.OrgProfile activeOrg = dbHelper.getActiveOrg();
        String baseCurrency = activeOrg.baseCurrency;
        I18n.CountryPreset preset = I18n.presetForCountry(activeOrg.countryCode);

        // Calculate Pro Analytics Balances
        long cashBalance = dbHelper.getLiquidCashBalance();
        long corpRevenue = dbHelper.getTypeBalance("REVENUE");
        long corpRawExpense = dbHelper.getTypeBalance("EXPENSE");
        // The balance of account 5101 is kept apart from the other expenses: it becomes a separate
        // P&L bar and is removed from the net expense figure.
        long corpOwnerPayouts = dbHelper.getAccountBalance("5101");
        // For example, with raw expense 1000 and payouts 300 the net expense is 700. With payouts
        // of 1200 it is clamped to 0 rather than -200.
        long corpNetExpense = Math.max(0, corpRawExpense - corpOwnerPayouts);

        // Build Enterprise Aurora Hero Dashboard Card
        UiKit.AuroraHeroContainer heroCard = new UiKit.AuroraHeroContainer(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the hero card spans the full width and
        // its height follows its content.
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(-1, -2);
        heroParams.setMargins(UiKit.dp(this, 4), UiKit.dp(this, 4), UiKit.dp(this, 4), UiKit.dp(this, 8));
        heroCard.setLayoutParams(heroParams);

        // --- Top Header Line (Country Preset & Switcher Trigger) ---
        LinearLayout topLine = new LinearLayout(this);
        topLine.setOrientation(LinearLayout.HORIZONTAL);
        topLine.setGravity(Gravity.CENTER_VERTICAL);

        // Joins the preset's short name, the country code and the base currency into a single
        // pill, each separated by a middle dot.
        String presetStr = preset.shortCountryName(this) + " · " + activeOrg.countryCode + " · " + baseCurrency;
        TextView countryTag = heroPillTag(presetStr);
        topLine.addView(countryTag);

        View space = new View(this);
        // A zero-width spacer with weight 1 takes up the remaining width, which pushes the switch
        // pill to the far end of the row.
        topLine.addView(space, new LinearLayout.LayoutParams(0, 1, 1.0f));

        // I18n.tr takes the label in Persian, English, Arabic and Russian, in that order.
        String btnSwitchTxt = I18n.tr(this, "تغییر / ثبت شرکت ▾", "Switch / Add Co. ▾", "تغيير الشركة ▾", "Сменить компанию ▾");
        TextView switchBtn = heroPillTag(btnSwitchTxt);
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDialogs.showWorkspaceSwitcherSheet(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        topLine.addView(switchBtn);
        heroCard.addView(topLine);

        // --- Balance Panels ---
        TextView labelLiquid = new TextView(this);
        labelLiquid.setText(I18n.tr(this, "موجودی نقد و بانک\u200cهای عملیاتی شرکت", "Corporate Cash & Operating Banks", "السيولة النقدية والبنكية للشركة", "Ликвидность и счета компании"));
        labelLiquid.setTypeface(UiKit.medium(this));
        labelLiquid.setTextSize(11.5f);
        labelLiquid.setTextColor(Color.parseColor("#CBD5E1"));
        labelLiquid.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 2));
        heroCard.addView(labelLiquid);

        TextView valLiquid = new TextView(this);
        valLiquid.setText(maskOrFmt(cashBalance, baseCurrency));
        valLiquid.setTypeface(UiKit.extraBold(this));
        valLiquid.setTextSize(22.5f);
        valLiquid.setTextColor(Color.WHITE);
        heroCard.addView(valLiquid);

        // Live Status Badge Banner
        statusBannerTv = new TextView(this);
        // Any calendarType other than "JALALI", including null, produces the second label, because
        // equals is called on the literal.
        String calendarBadgeTxt = "JALALI".equals(activeOrg.calendarType) ? "شمسی" : "میلادی";
        // Only the Persian text mentions the calendar. The other three languages show the VAT rate
        // alone.
        String sysState = I18n.tr(this, "● دفتر مستقل سازمان فعال | تقویم " + calendarBadgeTxt + " · مالیات " + activeOrg.defaultVatRate + "٪",
                             "● Isolated Multi-Entity SQLite Ledger | VAT " + activeOrg.defaultVatRate + "%",
                             "● دفتر مستقل نشط | ضريبة " + activeOrg.defaultVatRate + "%",
                             "● Изолированная книга активна | НДС " + activeOrg.defaultVatRate + "%");
        statusBannerTv.setText(sysState);
        statusBannerTv.setTypeface(UiKit.regular(this));
        statusBannerTv.setTextSize(10.2f);
        statusBannerTv.setTextColor(Color.parseColor("#A7F3D0"));
        statusBannerTv.setPadding(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 12));
        heroCard.addView(statusBannerTv);

        // Summary Grid inside Hero
        LinearLayout summaryRow = new LinearLayout(this);
        summaryRow.setOrientation(LinearLayout.HORIZONTAL);
        
        LinearLayout sub1 = heroMiniStat(I18n.tr(this, "درآمد فروش دوره", "Total Revenue",
                "إجمالي الإيرادات", "Выручка"), maskOrFmt(corpRevenue, baseCurrency), "#93C5FD");
        summaryRow.addView(sub1, new LinearLayout.LayoutParams(0, -2, 1.0f));
        
        View halfSpacer = new View(this);
        summaryRow.addView(halfSpacer, new LinearLayout.LayoutParams(UiKit.dp(this, 8), 1));

        // Net here is revenue minus the full raw expense, owner payouts included, which differs
        // from corpNetExpense. For example, revenue 5000 and expense 6000 give -1000, so the label
        // reads Net Loss and the value is drawn in red. A result of exactly zero counts as profit.
        String netLabel = corpRevenue - corpRawExpense >= 0
                ? I18n.tr(this, "سود خالص عملکرد", "Net Profit", "صافي الربح", "Чистая прибыль")
                : I18n.tr(this, "زیان خالص دوره", "Net Loss", "صافي الخسارة", "Убыток");
        LinearLayout sub2 = heroMiniStat(netLabel,
                maskOrFmt(corpRevenue - corpRawExpense, baseCurrency),
                (corpRevenue - corpRawExpense >= 0 ? "#34D399" : "#FCA5A5"));
        summaryRow.addView(sub2, new LinearLayout.LayoutParams(0, -2, 1.0f));
        
        heroCard.addView(summaryRow);

        contentContainer.addView(heroCard);

        // Action Buttons Row
        LinearLayout intentRow = new LinearLayout(this);
        intentRow.setOrientation(LinearLayout.HORIZONTAL);
        intentRow.setPadding(UiKit.dp(this, 2), UiKit.dp(this, 2), UiKit.dp(this, 2), UiKit.dp(this, 6));

        LinearLayout invBtn = quickActionTile(UiKit.VectorIconView.ICON_INVOICE, UiKit.primaryAccent(this),
                I18n.tr(this, "فاکتور رسمی", "Invoice", "فاتورة", "Счёт"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                AppDialogs.showProInvoiceModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        intentRow.addView(invBtn, new LinearLayout.LayoutParams(0, -2, 1.0f));

        LinearLayout txBtn = quickActionTile(UiKit.VectorIconView.ICON_TREASURY, Color.parseColor("#3B82F6"),
                I18n.tr(this, "دریافت/پرداخت", "Treasury", "سند قبض/صرف", "Казна"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                AppDialogs.showTreasuryTransferModal(MainActivity.this, dbHelper, true, MainActivity.this);
            }
        });
        intentRow.addView(txBtn, new LinearLayout.LayoutParams(0, -2, 1.0f));

        LinearLayout voucherBtn = quickActionTile(UiKit.VectorIconView.ICON_LEDGER, Color.parseColor("#8B5CF6"),
                I18n.tr(this, "سند مرکب", "Journal", "قيد يومية", "Проводка"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                AppDialogs.showCompoundVoucherModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        intentRow.addView(voucherBtn, new LinearLayout.LayoutParams(0, -2, 1.0f));

        LinearLayout corpBtn = quickActionTile(UiKit.VectorIconView.ICON_BUILDING, Color.parseColor("#F59E0B"),
                I18n.tr(this, "ثبت شرکت جدید", "New Co.", "شركة جديدة", "+ Компания"),
                new View.OnClickListener() {
            @Override public void onClick(View v) {
                AppDialogs.showCreateCompanyModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        intentRow.addView(corpBtn, new LinearLayout.LayoutParams(0, -2, 1.0f));
        contentContainer.addView(intentRow);

        // Due Operations Alert Row
        int unpaidCheques = dbHelper.getDueChequesCount();
        int lowStock = dbHelper.getLowStockItemsCount();
        // The alert row is built only when at least one count is positive. Otherwise no alert view
        // is added.
        if (unpaidCheques > 0 || lowStock > 0) {
            LinearLayout alertBox = new LinearLayout(this);
            alertBox.setOrientation(LinearLayout.HORIZONTAL);
            alertBox.setGravity(Gravity.CENTER_VERTICAL);
            alertBox.setBackground(UiKit.cardDrawable(this, 16.0f));
            alertBox.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 10), UiKit.dp(this, 14), UiKit.dp(this, 10));
            LinearLayout.LayoutParams alertBoxParams = new LinearLayout.LayoutParams(-1, -2);
            alertBoxParams.setMargins(UiKit.dp(this, 4), UiKit.dp(this, 2), UiKit.dp(this, 4), UiKit.dp(this, 6));
            alertBox.setLayoutParams(alertBoxParams);
            alertBox.addView(UiKit.iconSquircle(this, UiKit.VectorIconView.ICON_ALERT, Color.parseColor("#F59E0B"), 34));
            TextView tvNotice = new TextView(this);
            tvNotice.setTypeface(UiKit.medium(this));
            tvNotice.setTextSize(11.3f);
            tvNotice.setTextColor(UiKit.textPrimary(this));
            tvNotice.setPadding(UiKit.dp(this, 10), 0, UiKit.dp(this, 10), 0);
            // The Persian text formats both counts with PersianUtils.fmt, while the English text
            // concatenates the raw ints.
            tvNotice.setText(I18n.t(this, "هشدار عملیاتی شرکت: " + PersianUtils.fmt(this, unpaidCheques) + " چک در جریان وصول  ·  " + PersianUtils.fmt(this, lowStock) + " کالا زیر نقطه سفارش",
                               "Operational Alert: " + unpaidCheques + " pending cheques  ·  " + lowStock + " low-stock items"));
            alertBox.addView(tvNotice, new LinearLayout.LayoutParams(0, -2, 1.0f));
            contentContainer.addView(alertBox);
        }

        // Financial analytics chart card
        LinearLayout chartContainer = UiKit.card(this,
                I18n.tr(this, "تحلیل گرافیکی عملکرد مالی شرکت", "Financial Performance Analytics",
                        "التحليل المالي للشركة", "Финансовая аналитика"),
                activeOrg.name + "  ·  " + baseCurrency);

        // Multi-Tab control strip for charts
        LinearLayout chartTabsStrip = new LinearLayout(this);
        chartTabsStrip.setOrientation(LinearLayout.HORIZONTAL);
        chartTabsStrip.setPadding(0, 0, 0, UiKit.dp(this, 8));

        String tabPnl = I18n.tr(this, "سود و زیان", "P&L Bars", "الأرباح", "Прибыль");
        String tabBsheet = I18n.tr(this, "ساختار ترازنامه", "Balance Mix", "الميزانية", "Баланс");
        String tabCf = I18n.tr(this, "روند نقدینگی", "Cash Trend", "السيولة", "Тренд");

        String[] modes = { tabPnl, tabBsheet, tabCf };
        // The chips are created in array order, so each chip's index i is the mode value it
        // selects.
        for (int i = 0; i < modes.length; i++) {
            TextView ct = filterChip(modes[i], dashboardChartMode == i);
            // The loop variable changes on each pass, so the anonymous listener captures a final
            // copy instead.
            final int cIdx = i;
            ct.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The new mode is stored in the field first, so the next build of this tab
                    // reads it when choosing the chart.
                    dashboardChartMode = cIdx;
                    renderActiveWorkspaceContent();
                }
            });
            chartTabsStrip.addView(ct);
        }
        chartContainer.addView(chartTabsStrip);

        // Sub-render chart panel based on mode
        if (dashboardChartMode == 0) {
            // The chart receives revenue, owner payouts, net expense and net result. For example,
            // 5000, 300, 700 and 4000 when raw expense is 1000.
            ProCharts.PnlComparisonChartView pnlChart = new ProCharts.PnlComparisonChartView(this,
                    corpRevenue, corpOwnerPayouts, corpNetExpense, corpRevenue - corpRawExpense);
            chartContainer.addView(pnlChart, new LinearLayout.LayoutParams(-1, UiKit.dp(this, 185)));
        } else if (dashboardChartMode == 1) {
            long aAssets = dbHelper.getTypeBalance("ASSET");
            long aLiab = dbHelper.getTypeBalance("LIABILITY");
            long aEq = dbHelper.getTypeBalance("EQUITY");
            String[] donutLabels = {
                I18n.t(this, "دارایی\u200cها", "Assets"), I18n.t(this, "بدهی\u200cها", "Liabilities"), I18n.t(this, "حقوق مالکانه", "Equity"), I18n.t(this, "سود دوره", "Net Profit")
            };
            // Negative balances become 0 before they reach the donut. For example, a net result of
            // -1000 is drawn as a zero slice, and the liabilities slice is handled the same way.
            long[] donutValues = { Math.max(0, aAssets), Math.max(0, aLiab), Math.max(0, aEq), Math.max(0, corpRevenue - corpRawExpense) };
            int[] donutColors = { Color.parseColor("#10B981"), Color.parseColor("#F59E0B"), Color.parseColor("#8B5CF6"), Color.parseColor("#3B82F6") };
            ProCharts.DonutBreakdownChartView donutChart = new ProCharts.DonutBreakdownChartView(this, baseCurrency, donutLabels, donutValues, donutColors);
            chartContainer.addView(donutChart, new LinearLayout.LayoutParams(-1, UiKit.dp(this, 175)));
        } else {
            // Five points are requested to line up with the five labels, T-4 through Now.
            long[] cfCurve = dbHelper.getRecentCashflowCurve(5);
            String[] cfLabels = { "T-4", "T-3", "T-2", "T-1", I18n.tr(this, "جاری", "Now", "الحالي", "Сейчас") };
            ProCharts.CashflowTrendChartView cfChart = new ProCharts.CashflowTrendChartView(this, cfLabels, cfCurve);
            chartContainer.addView(cfChart, new LinearLayout.LayoutParams(-1, UiKit.dp(this, 175)));
        }
        contentContainer.addView(chartContainer);

        // Treasury Liquidity Forecast
        contentContainer.addView(EnterpriseV7Suite.buildTreasuryForecastCard(this, dbHelper));

        // Recent journal vouchers
        LinearLayout journalContainer = UiKit.card(this,
                I18n.tr(this, "آخرین اسناد حسابداری شرکت", "Recent Journal Vouchers",
                        "أحدث قيود اليومية", "Последние проводки"),
                I18n.tr(this, "برای مشاهده آرتیکل\u200cها یا صدور سند برگشتی روی هر سند بزنید",
                   "Tap any voucher to inspect lines or post reversal",
                   "اضغط لعرض التفاصيل", "Нажмите для деталей или сторно"));
        // Fills the journal card through appendCorporateJournalRows, passing 6 as its count
        // argument.
        appendCorporateJournalRows(journalContainer, 6);
        contentContainer.addView(journalContainer);

    }

    /*
     * Builds the commercial workspace tab of the accounting activity. A row of sub-tab chips chooses
     * between an invoice list, an inventory catalog and a party subledger, and each is read straight
     * from SQLite rows scoped to the active organisation's id. Two int fields hold the chosen sub-tab
     * and invoice filter. Every chip click only updates one of these fields and calls
     * renderActiveWorkspaceContent, so each redraw runs the queries again from scratch. Rows are built
     * as cards inside a header card, which is added to contentContainer after its loop ends, and
     * buttons and row taps open modals that get this activity as their callback.
     */

    /**
     * Implements both AppDialogs callback interfaces so the activity can pass itself to the modals
     * opened below as the object they call back into.
     */

    /**
     * Renders the tab for the current commercialSubTab, reading the org once and opening one
     * readable database for whichever branch runs. dbHelper and contentContainer must already be
     * set, and getActiveOrg must return a profile, because its fields are read right away.
     */
    private void renderCorporateCommercialTab() {
        LocalAccountingDb.OrgProfile org = dbHelper.getActiveOrg();
        // Base currency code handed to maskOrFmt for every amount in the invoice and inventory
        // lists.
        String base = org.baseCurrency;

        LinearLayout subNavRow = new LinearLayout(this);
        subNavRow.setOrientation(LinearLayout.HORIZONTAL);
        subNavRow.setPadding(UiKit.dp(this, 4), UiKit.dp(this, 2), UiKit.dp(this, 4), UiKit.dp(this, 6));

        String[] subTabs = new String[]{
            I18n.tr(this, "فاکتورها", "Invoices", "الفواتير", "Счета"),
            I18n.tr(this, "کالا و انبار", "Inventory", "المخزون", "Склад"),
            I18n.tr(this, "طرف‌حساب‌ها", "Parties", "العملاء", "Контрагенты")
        };
        // Exactly three chips, matching the three cases the branches below handle. The chip whose
        // index equals commercialSubTab is drawn as selected.
        for (int i = 0; i < 3; i++) {
            // Copied into a final local because the anonymous listener cannot capture the changing
            // loop variable i.
            final int sIdx = i;
            TextView chip = filterChip(subTabs[i], commercialSubTab == i);
            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    commercialSubTab = sIdx;
                    // Changing the field shows nothing until this call rebuilds the tab from the
                    // new selection.
                    renderActiveWorkspaceContent();
                }
            });
            subNavRow.addView(chip);
        }
        contentContainer.addView(subNavRow);

        // One handle serves whichever branch runs, and each of the three cursors below is closed
        // after its loop.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Branch 0 lists invoices, narrowed by invoiceFilter, with the newest invoice number
        // first.
        if (commercialSubTab == 0) {
            // A) INVOICES HUB (فاکتورهای فروش و خرید)
            LinearLayout header = UiKit.card(this, 
                    I18n.tr(this, "صورتحساب‌های فروش، خرید و برگشتی", "Commercial Invoices", "الفواتير التجارية", "Коммерческие счета"),
                    org.name + "  ·  " + base + "  ·  VAT " + org.defaultVatRate + "%");
            
            Button newInvBtn = UiKit.primaryButton(this, 
                    I18n.tr(this, "+ صدور فاکتور رسمی چنددردیفه (فروش / خرید / پیش‌فاکتور)", "+ Issue Multi-Line Official Invoice", "+ إصدار فاتورة متعددة البنود", "+ Многострочный счёт / проформа"), 
                    UiKit.primaryAccent(this));
            // Opens the multi-line invoice editor with this activity as the callback, so a saved
            // invoice can lead to a refresh of this list.
            newInvBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { EnterpriseV7Suite.showMultiLineInvoiceModal(MainActivity.this, dbHelper, MainActivity.this); }
            });
            header.addView(newInvBtn);

            // Filter Row (All, Sales, Purchases, Unpaid/Credits, Proforma)
            HorizontalScrollView filterScroll = new HorizontalScrollView(this);
            filterScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout filterRow = new LinearLayout(this);
            filterRow.setOrientation(LinearLayout.HORIZONTAL);
            filterRow.setPadding(0, UiKit.dp(this, 8), 0, UiKit.dp(this, 4));

            String[] filters = new String[]{ 
                I18n.tr(this, "همه فاکتورها", "All", "الكل", "Все"), 
                I18n.tr(this, "فروش", "Sales", "مبيعات", "Продажи"), 
                I18n.tr(this, "خرید", "Purchases", "مشتريات", "Закупки"), 
                I18n.tr(this, "نسیه و معوق", "Unpaid Credit", "غير مسدد", "Неоплаченные"),
                I18n.tr(this, "پیش‌فاکتور", "Proforma", "عرض سعر", "Проформа")
            };
            // Chip index f is the value stored in invoiceFilter and tested when the query is
            // built, so the order of the filters array must match those tests.
            for (int f = 0; f < filters.length; f++) {
                final int selFi = f;
                TextView fChip = filterChip(filters[f], invoiceFilter == f);
                fChip.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { 
                        invoiceFilter = selFi; 
                        renderActiveWorkspaceContent(); 
                    }
                });
                filterRow.addView(fChip);
            }
            filterScroll.addView(filterRow);
            header.addView(filterScroll);

            // The org id is bound as a parameter. The filter only appends fixed SQL literals, so
            // no entered text becomes part of the query string.
            String query = "SELECT invoice_no, kind, date, party_name, item_name, total_amount, paid_amount FROM invoices WHERE org_id = ?";
            // Filter 3 drops proforma rows and keeps those with paid_amount below total_amount.
            // For example, total 1000 with paid 400 is listed, while total 1000 with paid 1000 is
            // not. Filter 0 appends nothing and shows every kind.
            if (invoiceFilter == 1) query += " AND kind = 'SALES'";
            else if (invoiceFilter == 2) query += " AND kind = 'PURCHASE'";
            else if (invoiceFilter == 3) query += " AND kind != 'PROFORMA' AND paid_amount < total_amount";
            else if (invoiceFilter == 4) query += " AND kind = 'PROFORMA'";
            query += " ORDER BY invoice_no DESC";

            Cursor ic = db.rawQuery(query, new String[]{ String.valueOf(org.id) });
            // Column indices follow the SELECT order above, so any change to the column list needs
            // each getX index updated too.
            while (ic.moveToNext()) {
                final long invNo = ic.getLong(0);
                String kind = ic.getString(1);
                String idate = ic.getString(2);
                String iparty = ic.getString(3);
                String idesc = ic.getString(4);
                long itotal = ic.getLong(5);
                long ipaid = ic.getLong(6);
                // Uses >=, so an invoice paid beyond its total still counts as settled.
                boolean isPaidOff = (ipaid >= itotal);

                LinearLayout card = new LinearLayout(this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setBackground(UiKit.subtleBoxDrawable(this, 14));
                card.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 10), UiKit.dp(this, 12), UiKit.dp(this, 10));
                LinearLayout.LayoutParams cpar = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cpar.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 4));
                card.setLayoutParams(cpar);

                LinearLayout topRow = new LinearLayout(this);
                topRow.setOrientation(LinearLayout.HORIZONTAL);
                topRow.setGravity(Gravity.CENTER_VERTICAL);

                TextView lbl = new TextView(this);
                lbl.setText("#" + PersianUtils.fmt(this, invNo) + " — " + iparty);
                lbl.setTypeface(UiKit.bold(this));
                lbl.setTextSize(12.6f);
                lbl.setTextColor(UiKit.textPrimary(this));
                topRow.addView(lbl, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                // Proforma kind wins over payment state: a proforma with paid 0 still shows the
                // Proforma badge, not Credit. Other kinds show Paid or Credit based on isPaidOff.
                String statusText = "PROFORMA".equals(kind) ? I18n.t(this, "پیش‌فاکتور", "Proforma") : 
                                    (isPaidOff ? I18n.t(this, "تسویه‌شده", "Paid") : I18n.t(this, "نسیه", "Credit"));
                // Colors follow the same three-way choice as statusText, so badge text and color
                // always agree.
                int statusColor = "PROFORMA".equals(kind) ? Color.parseColor("#8B5CF6") : 
                                    (isPaidOff ? Color.parseColor("#10B981") : Color.parseColor("#F59E0B"));

                topRow.addView(UiKit.badge(this, statusText, statusColor));
                card.addView(topRow);

                TextView subLbl = new TextView(this);
                String dateLocal = PersianUtils.formatDateForCalendar(this, idate, org.calendarType);
                // The stored date string is reformatted for the org's calendarType before display.
                // The line joins item name, date and formatted total.
                subLbl.setText(idesc + "  ·  " + dateLocal + "  ·  " + maskOrFmt(itotal, base));
                subLbl.setTypeface(UiKit.medium(this));
                subLbl.setTextSize(11.2f);
                subLbl.setTextColor(UiKit.textSecondary(this));
                subLbl.setPadding(0, UiKit.dp(this, 4), 0, 0);
                card.addView(subLbl);

                // invNo is final per row, so each listener opens the inspector for its own card's
                // invoice.
                card.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { AppDialogs.showInvoiceInspectorModal(MainActivity.this, dbHelper, invNo, MainActivity.this); }
                });
                header.addView(card);
            }
            // The header is attached only after every row has been added to it, so it enters the
            // container with its full list.
            ic.close();
            contentContainer.addView(header);

        } else if (commercialSubTab == 1) {
            // B) INVENTORY BOOKS (مدیریت انبار، کالاها و خدمات)
            long totalInvVal = dbHelper.getInventoryTotalValuation();
            // A positive count appends a trailing " !" marker to the subtitle, and zero appends
            // nothing.
            int itemsBelowMin = dbHelper.getLowStockItemsCount();

            LinearLayout invHeader = UiKit.card(this, 
                    I18n.tr(this, "کاردکس موجودی کالا و خدمات انبار", "Inventory & Services Catalog", "دليل المخزون والخدمات", "Складской учёт и услуги"),
                    I18n.tr(this, "ارزش موجودی انبار: ", "Stock Valuation: ", "قيمة المخزون: ", "Стоимость склада: ") + maskOrFmt(totalInvVal, base) + 
                    (itemsBelowMin > 0 ? "  ·  " + itemsBelowMin + " !" : ""));

            Button addItemBtn = UiKit.primaryButton(this, 
                    I18n.tr(this, "+ تعریف کالا یا خدمت جدید", "+ Add Product / Service", "+ إضافة صنف أو خدمة", "+ Добавить товар / услугу"),
                    UiKit.primaryAccent(this));
            addItemBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { AppDialogs.showInventoryItemModal(MainActivity.this, dbHelper, MainActivity.this); }
            });
            invHeader.addView(addItemBtn);

            // Items for this org are ordered by code, ascending.
            Cursor inc = db.rawQuery("SELECT code, name, kind, unit, quantity, min_stock, sale_price FROM inventory_items WHERE org_id = ? ORDER BY code ASC", new String[]{ String.valueOf(org.id) });
            while (inc.moveToNext()) {
                final String icode = inc.getString(0);
                String iname = inc.getString(1);
                String ikind = inc.getString(2);
                String iunit = inc.getString(3);
                int iqty = inc.getInt(4);
                int imin = inc.getInt(5);
                long iprice = inc.getLong(6);
                
                // Only GOODS rows can be low, and the threshold is inclusive. For example,
                // quantity 5 with min_stock 5 is flagged and quantity 6 is not; services are never
                // flagged.
                boolean isLow = ("GOODS".equals(ikind) && iqty <= imin);

                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackground(UiKit.subtleBoxDrawable(this, 14));
                row.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 10), UiKit.dp(this, 12), UiKit.dp(this, 10));
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rlp.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 4));
                row.setLayoutParams(rlp);

                LinearLayout textBlock = new LinearLayout(this);
                textBlock.setOrientation(LinearLayout.VERTICAL);
                TextView iNameTv = new TextView(this);
                iNameTv.setText(icode + " — " + iname);
                iNameTv.setTypeface(UiKit.bold(this));
                iNameTv.setTextSize(12.4f);
                iNameTv.setTextColor(UiKit.textPrimary(this));
                textBlock.addView(iNameTv);

                TextView iDetailTv = new TextView(this);
                iDetailTv.setText(I18n.tr(this, "فی فروش: ", "Price: ", "سعر البيع: ", "Цена: ") + maskOrFmt(iprice, base));
                iDetailTv.setTypeface(UiKit.regular(this));
                iDetailTv.setTextSize(11f);
                iDetailTv.setTextColor(UiKit.textSecondary(this));
                textBlock.addView(iDetailTv);
                row.addView(textBlock, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                // Goods show quantity and unit, plus " !" when low. Any other kind shows a fixed
                // Service label instead of a quantity.
                String qText = "GOODS".equals(ikind) ? PersianUtils.fmt(this, iqty) + " " + iunit + (isLow ? " !" : "") : I18n.tr(this, "خدمت", "Service", "خدمة", "Услуга");
                // Non-GOODS rows always take the non-low color, since isLow is false for them.
                int qColor = isLow ? Color.parseColor("#F43F5E") : Color.parseColor("#10B981");
                row.addView(UiKit.badge(this, qText, qColor));

                // Tapping a row opens the stock adjustment modal, keyed by the item's code.
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { AppDialogs.showInventoryAdjustModal(MainActivity.this, dbHelper, icode, MainActivity.this); }
                });
                invHeader.addView(row);
            }
            inc.close();
            contentContainer.addView(invHeader);

        } else {
            // C) PARTIES / SUBLEDGER (طرف‌حساب‌ها و کارت حساب مشتریان و تأمین‌کنندگان)

            // Aging receivables card above the party list
            contentContainer.addView(EnterpriseV7Suite.buildAgingReceivablesCard(this, dbHelper));

            // The aging receivables card was added to contentContainer just before this one, so it
            // renders above the party list.
            LinearLayout ledgerHeader = UiKit.card(this, I18n.t(this, "طرف‌حساب‌ها و مانده حساب اشخاص", "Customers & Suppliers Subledger"), org.name);
            Button addPartyBtn = UiKit.primaryButton(this, I18n.t(this, "+ تعریف طرف‌حساب جدید", "+ Add Counterparty"), UiKit.primaryAccent(this));
            addPartyBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { AppDialogs.showPartyModal(MainActivity.this, dbHelper, MainActivity.this); }
            });
            ledgerHeader.addView(addPartyBtn);

            // Parties are listed in id order for the active org.
            Cursor pc = db.rawQuery("SELECT code, name, kind, phone FROM parties WHERE org_id = ? ORDER BY id ASC", new String[]{ String.valueOf(org.id) });
            while (pc.moveToNext()) {
                final String pName = pc.getString(1);
                String pKind = pc.getString(2);
                final String pPhone = pc.getString(3);
                // The net balance is looked up by party name, not by code, with one extra helper
                // call for each listed party.
                long pBal = dbHelper.getPartyNetBalance(pName);

                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackground(UiKit.subtleBoxDrawable(this, 14));
                row.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 10), UiKit.dp(this, 12), UiKit.dp(this, 10));
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rlp.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 4));
                row.setLayoutParams(rlp);

                LinearLayout tb = new LinearLayout(this);
                tb.setOrientation(LinearLayout.VERTICAL);
                TextView namTv = new TextView(this);
                namTv.setText(pName);
                namTv.setTypeface(UiKit.bold(this));
                namTv.setTextSize(12.5f);
                namTv.setTextColor(UiKit.textPrimary(this));
                tb.addView(namTv);

                TextView kndTv = new TextView(this);
                kndTv.setText(pKind + (pPhone != null && !pPhone.isEmpty() ? "  ·  " + PersianUtils.localizeDigits(this, pPhone) : ""));
                kndTv.setTypeface(UiKit.regular(this));
                kndTv.setTextSize(10.8f);
                kndTv.setTextColor(UiKit.textSecondary(this));
                tb.addView(kndTv);
                row.addView(tb, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                // The sign picks the color: positive, negative and zero each get their own.
                int balColor = pBal > 0 ? Color.parseColor("#10B981") : (pBal < 0 ? Color.parseColor("#F59E0B") : Color.parseColor("#64748B"));
                // A zero balance shows the Settled label instead of an amount. Nonzero values go
                // through maskOrCompact rather than maskOrFmt, and no currency code is passed.
                String balStr = (pBal == 0) ? I18n.t(this, "بی‌حساب", "Settled") : maskOrCompact(pBal);
                row.addView(UiKit.badge(this, balStr, balColor));

                // The statement modal receives the name and phone but no callback, unlike the
                // other modals opened here.
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { AppDialogs.showPartyStatementModal(MainActivity.this, dbHelper, pName, pPhone); }
                });
                ledgerHeader.addView(row);
            }
            pc.close();
            // Added after the loop, like the other headers, so the card is attached once with all
            // party rows inside.
            contentContainer.addView(ledgerHeader);
        }
    }

    /*
     * Builds the treasury tab by appending views to contentContainer: two sub-tab chips, then either a
     * cheque list card or a bank receipts and payments card for the active organisation. Clicking a
     * chip stores its index in treasurySubTab or chequeFilter and calls renderActiveWorkspaceContent,
     * so the tab is rebuilt from those two fields rather than patched in place. The lists are read
     * from the cheques and treasury_receipts tables, filtered by the active org id. Buttons and rows
     * open AppDialogs modals and pass this activity as the callback those modals receive.
     */

    /**
     * The activity implements both AppDialogs callback interfaces so it can pass itself as the last
     * argument to every modal it opens.
     */

    // Render the treasury tab: cheque lifecycle list or bank receipts/payments
    private void renderCorporateTreasuryTab() {
        // The org supplies the id for both queries, the name for card subtitles, and the currency
        // and calendar type used for formatting.
        LocalAccountingDb.OrgProfile org = dbHelper.getActiveOrg();
        String bc = org.baseCurrency;

        String[] subTabs = {
                I18n.t(this, "چک\u200cها و اسناد تجاری", "Cheques & Notes"),
            I18n.t(this, "دریافت و پرداخت بانکی", "Bank Transfers")
        };
        LinearLayout tabRow = new LinearLayout(this);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabRow.setPadding(UiKit.dp(this,4), UiKit.dp(this,2), UiKit.dp(this,4), UiKit.dp(this,6));
        // The chip index is copied into the final local tidx so the anonymous listener can capture
        // it. A click re-renders with that sub-tab selected.
        for (int i = 0; i < subTabs.length; i++) {
            TextView tabBtn = filterChip(subTabs[i], treasurySubTab == i);
            final int tidx = i;
            tabBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { treasurySubTab = tidx; renderActiveWorkspaceContent(); }
            });
            tabRow.addView(tabBtn);
        }
        contentContainer.addView(tabRow);

        // One readable database handle serves whichever branch runs below.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (treasurySubTab == 0) {
            // The cheque summary card is placed above the cheque list and sits outside itemsCard.
            contentContainer.addView(HolooProSuite.buildChequeRasGiriCard(this, dbHelper));
            LinearLayout itemsCard = UiKit.card(this, I18n.t(this, "مدیریت چرخه چک\u200cهای دریافتنی و پرداختنی", "5-State Cheque Lifecycle"), org.name + "  ·  " + bc);

            // Register new cheque button
            Button regBtn = UiKit.primaryButton(this, I18n.tr(this, "+ ثبت چک صیادی / سند تجاری جدید", "+ Register Cheque", "+ تسجيل شيك جديد", "+ Зарегистрировать чек"), UiKit.primaryAccent(this));
            regBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { AppDialogs.showNewChequeModal(MainActivity.this, dbHelper, MainActivity.this); }
            });
            itemsCard.addView(regBtn);

            // State Filtering Scroll Chips
            HorizontalScrollView scroll = new HorizontalScrollView(this);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout filterRow = new LinearLayout(this);
            filterRow.setOrientation(LinearLayout.HORIZONTAL);
            filterRow.setPadding(0, UiKit.dp(this,8), 0, UiKit.dp(this,4));

            String[] fLabels = {
                I18n.tr(this, "همه", "All", "الكل", "Все"),
                I18n.tr(this, "نزد صندوق", "In Vault", "في الصندوق", "В кассе"),
                I18n.tr(this, "در بانک", "In Bank", "تحت التحصيل", "В банке"),
                I18n.tr(this, "وصول\u200cشده", "Cleared", "محصل", "Погашен"),
                I18n.tr(this, "واخواست", "Bounced", "مرتجع", "Возврат")
            };
            // The bound 5 matches the five labels, and each index is also the filter code that the
            // chip stores.
            for (int i = 0; i < 5; i++) {
                final int selCi = i;
                TextView ch = filterChip(fLabels[i], chequeFilter == i);
                ch.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { chequeFilter = selCi; renderActiveWorkspaceContent(); }
                });
                filterRow.addView(ch);
            }
            scroll.addView(filterRow);
            itemsCard.addView(scroll);

            // Read cheques for the active company with the selected status filter
            String queryFilter = "SELECT id, cheque_no, sayyadi_id, kind, party_name, bank_name, due_date, amount, status FROM cheques WHERE org_id = ?";
            // Only fixed literals are appended, and the org id is bound through the ? placeholder.
            // For example, chequeFilter 2 gives "... WHERE org_id = ? AND status = 'IN_BANK' ORDER
            // BY id DESC".
            if (chequeFilter == 1) queryFilter += " AND status IN ('IN_PROGRESS','IN_HAND')";
            else if (chequeFilter == 2) queryFilter += " AND status = 'IN_BANK'";
            else if (chequeFilter == 3) queryFilter += " AND status = 'CLEARED'";
            else if (chequeFilter == 4) queryFilter += " AND status = 'BOUNCED'";
            // Sorting by id descending puts the most recently inserted cheques first.
            queryFilter += " ORDER BY id DESC";

            Cursor c = db.rawQuery(queryFilter, new String[]{String.valueOf(org.id)});
            int rowsCount = 0;
            // The getters read columns 0 to 8 in the order they appear in the SELECT. Changing
            // that column list means renumbering every getter below.
            while (c.moveToNext()) {
                rowsCount++;
                // These values are final so the row's click listener can capture them. The
                // lifecycle modal therefore receives the values as they were when the list was
                // drawn.
                final int id = c.getInt(0);
                final String chequeNo = c.getString(1);
                final String sayyadiId = c.getString(2);
                final String kind = c.getString(3);
                final String partyName = c.getString(4);
                final String bankName = c.getString(5);
                final String dueDate = c.getString(6);
                final long amt = c.getLong(7);
                final String status = c.getString(8);
                
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setBackground(UiKit.subtleBoxDrawable(this, 14));
                row.setPadding(UiKit.dp(this,12), UiKit.dp(this,10), UiKit.dp(this,12), UiKit.dp(this,10));
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.setMargins(0, UiKit.dp(this,4), 0, UiKit.dp(this,4));
                row.setLayoutParams(rlp);

                LinearLayout head = new LinearLayout(this);
                head.setOrientation(LinearLayout.HORIZONTAL);
                head.setGravity(Gravity.CENTER_VERTICAL);
                TextView n1 = new TextView(this);
                // The heading shows the cheque number with localized digits, followed by the party
                // name.
                n1.setText("#" + PersianUtils.localizeDigits(this, chequeNo) + " — " + partyName);
                n1.setTypeface(UiKit.bold(this)); n1.setTextSize(12.5f); n1.setTextColor(UiKit.textPrimary(this));
                head.addView(n1, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                // The status is mapped to a colour string and parsed here. Color.parseColor throws
                // IllegalArgumentException if the string cannot be parsed, which would abort the
                // whole render.
                int statusColor = Color.parseColor(PersianUtils.chequeStatusColor(status));
                head.addView(UiKit.badge(this, PersianUtils.chequeStatusLocalized(this, status), statusColor));
                row.addView(head);

                TextView n2 = new TextView(this);
                // The detail line joins the bank, the due date in the org's calendar and the
                // formatted amount. An ID line is added only when sayyadiId is neither null nor
                // empty.
                n2.setText(bankName + "  ·  " + PersianUtils.formatDateForCalendar(this, dueDate, org.calendarType) + "  ·  " + maskOrFmt(amt, bc) + (sayyadiId!=null&&!sayyadiId.isEmpty()?"\nID: "+sayyadiId:""));
                n2.setTypeface(UiKit.regular(this)); n2.setTextSize(11); n2.setTextColor(UiKit.textSecondary(this)); n2.setPadding(0, UiKit.dp(this,4),0,0);
                row.addView(n2);

                // Tapping a row opens the lifecycle modal with the captured id, number, kind,
                // status and amount.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        AppDialogs.showChequeLifecycleModal(MainActivity.this, dbHelper, id, chequeNo, kind, status, amt, MainActivity.this);
                    }
                });
                itemsCard.addView(row);
            }
            // The cursor is closed only after the loop has read every row.
            c.close();
            // rowsCount is 0 whenever the query returns no rows, including when a status filter
            // excludes every cheque.
            if (rowsCount == 0) {
                itemsCard.addView(UiKit.label(this, I18n.t(this, "هنوز چکی در این شرکت ثبت نشده است.", "No cheques recorded for this company yet.")));
            }
            contentContainer.addView(itemsCard);

        } else {
            // Tab 1: Bank receipts & payments
            LinearLayout bkCard = UiKit.card(this, I18n.t(this, "رسیدهای دریافت و دستورات پرداخت خزانه", "Bank Receipts & Payments"), org.name + "  ·  " + bc);
            LinearLayout bR = new LinearLayout(this); bR.setOrientation(LinearLayout.HORIZONTAL);
            // Both buttons open the same transfer modal. The boolean is true for a receipt and
            // false for a payment.
            Button rcBtn = UiKit.primaryButton(this, I18n.t(this, "+ رسید دریافت", "+ Receipt"), Color.parseColor("#10B981"));
            rcBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { AppDialogs.showTreasuryTransferModal(MainActivity.this, dbHelper, true, MainActivity.this); } });
            Button pyBtn = UiKit.primaryButton(this, I18n.t(this, "\u2212 دستور پرداخت", "\u2212 Payment"), Color.parseColor("#3B82F6"));
            pyBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { AppDialogs.showTreasuryTransferModal(MainActivity.this, dbHelper, false, MainActivity.this); } });
            // The two buttons share one weighted LayoutParams with weight 1 and zero width, so
            // they split the row equally.
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            bl.setMargins(UiKit.dp(this,3), 0,UiKit.dp(this,3),UiKit.dp(this,6));
            bR.addView(rcBtn, bl); bR.addView(pyBtn, bl);
            bkCard.addView(bR);

            // Column indexes follow the SELECT order: 0 date, 1 kind, 2 party_name, 3 bank_name, 4
            // amount.
            Cursor c = db.rawQuery("SELECT date, kind, party_name, bank_name, amount, notes FROM treasury_receipts WHERE org_id = ? ORDER BY id DESC", new String[]{String.valueOf(org.id)});
            int cnt = 0;
            while (c.moveToNext()) {
                cnt++;
                String tType = c.getString(1);
                // Only the exact kind "RECEIPT" counts as income. Any other kind, including null,
                // is drawn as a payment.
                boolean income = "RECEIPT".equals(tType);
                LinearLayout tRow = new LinearLayout(this); tRow.setOrientation(LinearLayout.VERTICAL);
                tRow.setBackground(UiKit.subtleBoxDrawable(this, 12));
                tRow.setPadding(UiKit.dp(this,12), UiKit.dp(this,9), UiKit.dp(this,12), UiKit.dp(this,9));
                LinearLayout.LayoutParams trlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                trlp.setMargins(0, UiKit.dp(this,3), 0, UiKit.dp(this,3)); tRow.setLayoutParams(trlp);

                TextView m1 = new TextView(this);
                // Income gets a plus prefix and payments get a Unicode minus sign. Both are
                // followed by the party name and the amount passed through maskOrFmt with the base
                // currency.
                m1.setText((income ? "+ " : "\u2212 ") + c.getString(2) + "  ·  " + maskOrFmt(c.getLong(4), bc));
                m1.setTypeface(UiKit.bold(this)); m1.setTextSize(12.2f);
                m1.setTextColor(income ? Color.parseColor("#10B981") : Color.parseColor("#F43F5E"));
                tRow.addView(m1);

                TextView m2 = new TextView(this);
                // The second line shows the bank name and the date formatted for the org's
                // calendar type.
                m2.setText(c.getString(3) + "  ·  " + PersianUtils.formatDateForCalendar(this, c.getString(0), org.calendarType));
                m2.setTypeface(UiKit.regular(this)); m2.setTextSize(10.8f); m2.setTextColor(UiKit.textSecondary(this));
                tRow.addView(m2);

                bkCard.addView(tRow);
            }
            c.close();
            // The empty message appears only when the org has no treasury rows, because this query
            // applies no other filter.
            if (cnt == 0) bkCard.addView(UiKit.label(this, I18n.t(this, "هنوز تراکنش خزانه\u200cداری ثبت نشده است.", "No bank transfers recorded yet.")));
            contentContainer.addView(bkCard);
        }
    }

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

    /**
     * Implements AppDialogs.Refreshable and AppDialogs.ShellRebuilder so that the AppDialogs modals,
     * which get MainActivity.this as their last argument, can call back into this activity when they
     * finish.
     */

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
                I18n.tr(this, "هر شرکت دارای دفترکل، ارز پایه، نرخ مالیات و گزارش‌های کاملاً ایزوله است", "Register unlimited companies across Iran, Russia, UAE, Turkey, EU & Global", "سجل عدداً غير محدود من الشركات", "Неограниченное число компаний в разных странах")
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
                View iconView = UiKit.iconSquircle(this, UiKit.VectorIconView.ICON_BUILDING, isActiveOrg ? UiKit.primaryAccent(this) : UiKit.textSecondary(this), 36);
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
                long cash = dbHelper.getLiquidCashForOrg(op.id);
                long rev = dbHelper.getTypeBalanceForOrg(op.id, "REVENUE");
                long exp = dbHelper.getTypeBalanceForOrg(op.id, "EXPENSE");
                
                groupCash += I18n.convertCurrency(this, cash, op.baseCurrency, homeCurrency);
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
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.setMargins(0, UiKit.dp(this, 3), 0, UiKit.dp(this, 3));
                rowT.setLayoutParams(rowParams);
                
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
                final long gross = cPayroll.getLong(3);
                final long deduction = cPayroll.getLong(4);
                final long net = cPayroll.getLong(5);
                
                LinearLayout rowPay = new LinearLayout(this);
                rowPay.setOrientation(LinearLayout.HORIZONTAL);
                rowPay.setGravity(Gravity.CENTER_VERTICAL);
                rowPay.setBackground(UiKit.subtleBoxDrawable(this, 12));
                rowPay.setPadding(UiKit.dp(this, 11), UiKit.dp(this, 9), UiKit.dp(this, 11), UiKit.dp(this, 9));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 2));
                rowPay.setLayoutParams(rowParams);
                
                LinearLayout texts = new LinearLayout(this);
                texts.setOrientation(LinearLayout.VERTICAL);
                
                TextView e1 = new TextView(this);
                e1.setText(emp + "  (" + per + ")");
                e1.setTypeface(UiKit.bold(this));
                e1.setTextSize(11.8f);
                e1.setTextColor(UiKit.textPrimary(this));
                texts.addView(e1);
                
                TextView e2 = new TextView(this);
                e2.setText(I18n.tr(this, "خالص پرداختی: ", "Net: ", "الصافي: ", "На руки: ") + maskOrFmt(net, currency));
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
                        PdfReportEngine.exportAndSharePayslipPdf(MainActivity.this, dbHelper, per, emp, gross, deduction, net, pid);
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
                    long depreciationTotal = dbHelper.postDepreciationRun();
                    if (depreciationTotal > 0) {
                        Toast.makeText(MainActivity.this, I18n.tr(MainActivity.this, "سند استهلاک ثبت شد: ", "Depreciation posted: ", "تم تسجيل الإهلاك: ", "Амортизация начислена: ") + maskOrFmt(depreciationTotal, currency), Toast.LENGTH_SHORT).show();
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
            int assetCount = 0;
            while (cAssets.moveToNext()) {
                assetCount++;
                String assetCode = cAssets.getString(0);
                String assetName = cAssets.getString(1);
                long cost = cAssets.getLong(2);
                // Column 5 is accumulated_dep. Of the selected columns, only code, name, cost and
                // this one are read here.
                long accumulatedDep = cAssets.getLong(5);
                // Net book value is cost minus accumulated depreciation, floored at zero: cost
                // 1000 with 250 depreciated gives 750, and cost 1000 with 1200 depreciated gives
                // 0, not a negative value.
                long netBookValue = Math.max(0, cost - accumulatedDep);
                
                LinearLayout rowA = new LinearLayout(this);
                rowA.setOrientation(LinearLayout.VERTICAL);
                rowA.setBackground(UiKit.subtleBoxDrawable(this, 12));
                rowA.setPadding(UiKit.dp(this, 11), UiKit.dp(this, 9), UiKit.dp(this, 11), UiKit.dp(this, 9));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.setMargins(0, UiKit.dp(this, 3), 0, UiKit.dp(this, 3));
                rowA.setLayoutParams(rowParams);
                
                TextView aTitle = new TextView(this);
                aTitle.setText(assetCode + " — " + assetName);
                aTitle.setTypeface(UiKit.bold(this));
                aTitle.setTextSize(11.8f);
                aTitle.setTextColor(UiKit.textPrimary(this));
                rowA.addView(aTitle);
                
                TextView aDesc = new TextView(this);
                aDesc.setText(I18n.tr(this, "بهای خرید: ", "Cost: ", "التكلفة: ", "Стоимость: ") + maskOrFmt(cost, currency) + 
                              "  ·  " + I18n.tr(this, "ارزش دفتری خالص: ", "Net Book Value: ", "القيمة الدفترية: ", "Остаточная: ") + 
                              maskOrFmt(netBookValue, currency));
                aDesc.setTypeface(UiKit.regular(this));
                aDesc.setTextSize(10.6f);
                aDesc.setTextColor(UiKit.textSecondary(this));
                rowA.addView(aDesc);
                
                cardFixedAssets.addView(rowA);
            }
            cAssets.close();
            
            // Shown only when the cursor returned no rows for this org.
            if (assetCount == 0) {
                cardFixedAssets.addView(UiKit.label(this, I18n.tr(this, "هنوز اموالی در این شرکت ثبت نشده است.", "No fixed assets registered yet.", "لا توجد أصول مسجلة بعد.", "Основные средства ещё не добавлены.")));
            }
            contentContainer.addView(cardFixedAssets);
            
            // These two cards are appended only on this last sub-tab, after the fixed asset
            // register, so they always come at the bottom of the page.
            appendAppearanceAndCloudCards();
            appendSecurityAndBackupCard();
        }
    }

    /*
     * Lists an organisation's journal entries as clickable cards and shows a first-company onboarding
     * card with buttons to create a company or refresh from the cloud. Both paths read the shared
     * dbHelper, and onboarding appends to the shared contentContainer, so both fields must be set
     * before either method runs. The activity passes itself to the AppDialogs calls as the callback
     * target, so dialogs can call back into it after they change data.
     */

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
            String summary = c.getString(3);
            // Only a stored value of exactly 1 marks the entry as reversed.
            boolean isRev = c.getInt(4) == 1;
            // The sum of the entry's debit lines. For example, lines debiting 500 and 300 give
            // 800.
            long totalVal = c.getLong(5);

            LinearLayout lRow = new LinearLayout(this);
            lRow.setOrientation(LinearLayout.VERTICAL);
            lRow.setBackground(UiKit.subtleBoxDrawable(this, 12));
            lRow.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 9), UiKit.dp(this, 12), UiKit.dp(this, 9));
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, UiKit.dp(this, 3), 0, UiKit.dp(this, 3));
            lRow.setLayoutParams(lp);

            LinearLayout headerRow = new LinearLayout(this);
            headerRow.setOrientation(LinearLayout.HORIZONTAL);
            headerRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView tv = new TextView(this);
            tv.setText("#" + PersianUtils.fmt(this, eNo) + " · " + PersianUtils.postingKindLocalized(this, pKindRaw));
            tv.setTypeface(UiKit.bold(this));
            tv.setTextSize(11.8f);
            tv.setTextColor(UiKit.textPrimary(this));
            // Zero width with weight 1 lets the title take all the leftover space, which pushes
            // the badge to the row's end.
            headerRow.addView(tv, new LinearLayout.LayoutParams(0, -2, 1.0f));

            // Reversed entries get a rose badge, and all others get the primary accent colour.
            headerRow.addView(UiKit.badge(this, maskOrFmt(totalVal, org.baseCurrency), isRev ? Color.parseColor("#F43F5E") : UiKit.primaryAccent(this)));

            lRow.addView(headerRow);

            TextView detailText = new TextView(this);
            // The stored date is rendered in the organisation's calendar, followed by the entry
            // summary.
            detailText.setText(PersianUtils.formatDateForCalendar(this, effDate, org.calendarType) + "  —  " + summary);
            detailText.setTypeface(UiKit.regular(this));
            detailText.setTextSize(10.8f);
            detailText.setTextColor(UiKit.textSecondary(this));
            detailText.setPadding(0, UiKit.dp(this, 3), 0, 0);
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
            parentLayout.addView(UiKit.label(this, I18n.t(this, "سندی ثبت نشده است.", "No journal entries yet.")));
        }
    }

    /**
     * Builds the card shown when no company exists yet and appends it to contentContainer.
     */
    private void renderEmptyCorporateOnboarding() {
        LinearLayout card = UiKit.card(this, I18n.tr(this, "ثبت اولین شرکت در حساب کاربری شما", "Register Your First Company", "تسجيل أول شركة في حسابك", "Добавьте первую компанию"), I18n.tr(this, "هیچ داده آزمایشی یا ساختگی در حساب آکمه‌آیدی شما قرار داده نشده است. می‌توانید شرکت‌های خود را در کشورهای مختلف (ایران، روسیه، امارات، ترکیه، اروپا و...) با ارز پایه و تقویم مالی مستقل ثبت کنید یا شرکت‌های ثبت‌شده در وب‌سایت را همگام کنید.", "Your Acme ID workspace starts 100% clean with zero fake sample data. Register companies in any country with independent base currency & calendar, or sync from the web.", "مساحة عمل حسابك نظيفة تماماً بدون بيانات تجريبية. سجل شركتك الأولى بأي عملة أو دولة.", "Ваш аккаунт Acme ID полностью чист — без демо-данных. Создайте компанию в нужной стране (Россия, Иран, ОАЭ, Турция, ЕС и др.) с собственной валютой и налоговой ставкой или синхронизируйте с сайтом."));

        Button btnOpenWizard = UiKit.primaryButton(this, I18n.tr(this, "+ ثبت اولین شرکت جدید (چندکشوری / چندارزی)", "+ Register First Company (Any Country / Currency)", "+ تسجيل شركة جديدة", "+ Создать компанию (выбор страны и валюты)"), UiKit.primaryAccent(this));
        btnOpenWizard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDialogs.showCreateCompanyModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        card.addView(btnOpenWizard);

        Button btnSyncWeb = UiKit.outlineButton(this, I18n.tr(this, "همگام‌سازی شرکت‌های ثبت‌شده در accounting.example", "Sync Companies from accounting.example", "مزامنة الشركات من الموقع", "Синхронизировать компании с accounting.example"), UiKit.secondaryAccent(this));
        LinearLayout.LayoutParams syncButtonParams = new LinearLayout.LayoutParams(-1, -2);
        syncButtonParams.setMargins(0, UiKit.dp(this, 8), 0, 0);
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
                        Toast.makeText(MainActivity.this, I18n.tr(MainActivity.this, "ارتباط با سرور برقرار نشد.", "Could not reach server.", "تعذر الاتصال بالخادم.", "Не удалось подключиться к серверу."), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        card.addView(btnSyncWeb);

        contentContainer.addView(card);
    }

    /*
     * Builds the settings cards of the main screen in code and appends them to contentContainer: an
     * account card, the updater card, an appearance and sync card, and a security and backup card.
     * Small view factories (hero pills, mini stats, quick-action tiles, filter chips) return styled
     * views for the caller to place. Buttons hand off to AppDialogs, SyveroIdAuthManager and
     * CloudSyncEngine, passing this activity as the Refreshable and ShellRebuilder callback. Restore
     * is a two-step flow: the restore button opens a content picker with request code 901, and
     * onActivityResult copies the picked file into the cache, restores it through dbHelper and
     * rebuilds the shell. Both fields must be set before any append method runs or any button is
     * tapped.
     */

    /**
     * Implements both AppDialogs callbacks so the sheets and dialogs it opens can call back into this
     * activity.
     */

    /**
     * Appends three cards in a fixed order: account, updater, then appearance and sync. The
     * current theme and language preferences are baked into the button labels when they are built,
     * so the labels change only when these cards are built again.
     */
    private void appendAppearanceAndCloudCards() {
        // The subtitle shows the stored email, or "ID: " plus the subject when the email is empty.
        // I18n.tr here takes four label variants, while I18n.t elsewhere takes two.
        LinearLayout accCard = UiKit.card(this,
            I18n.tr(this,
                "حساب کاربری وزین‌آیدی: " + SyveroIdAuthManager.getDisplayName(this),
                "Syvero ID Account: " + SyveroIdAuthManager.getDisplayName(this),
                "حساب Syvero ID: " + SyveroIdAuthManager.getDisplayName(this),
                "Аккаунт Syvero ID: " + SyveroIdAuthManager.getDisplayName(this)),
            (SyveroIdAuthManager.getEmail(this).isEmpty() ? "ID: " + SyveroIdAuthManager.getSubject(this) : SyveroIdAuthManager.getEmail(this)) + "  ·  auth.example");
        Button btnAccDetails = UiKit.outlineButton(this, I18n.tr(this,
            "مشاهده حساب کاربری / خروج از حساب",
            "Account Details / Sign Out",
            "تفاصيل الحساب / تسجيل الخروج",
            "Профиль аккаунта / Выйти"), Color.parseColor("#10B981"));
        btnAccDetails.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The activity is passed twice, as the Activity and as the callback that the
                // profile sheet may use to refresh or rebuild.
                SyveroIdAuthManager.showAccountProfileSheet(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        accCard.addView(btnAccDetails);
        contentContainer.addView(accCard);
        // Inserted between the account card and the appearance card, so it appears in that
        // position on screen.
        contentContainer.addView(AppUpdateManager.buildSettingsUpdaterCard(this));

        LinearLayout appearanceCard = UiKit.card(this,
                I18n.tr(this, "پوسته گرافیکی، زبان و همگام‌سازی ابری",
                        "Theme, Language & Cloud Sync",
                        "المظهر واللغة والمزامنة",
                        "Тема, язык и облачная синхронизация"),
                I18n.tr(this,
                        "پیش‌فرض سیستم با قابلیت انتخاب دستی + اتصال به سرور S17",
                        "System-default adaptive UI + sync.example sync",
                        "الوضع الافتراضي للنظام + مزامنة السحابة",
                        "Системные настройки по умолчанию + синхронизация"));

        LinearLayout rowBtns = new LinearLayout(this);
        rowBtns.setOrientation(LinearLayout.HORIZONTAL);

        Button btnTheme = UiKit.outlineButton(this, I18n.t(this,
                "تم برنامه (" + UiKit.getThemePref(this) + ")",
                "Theme (" + UiKit.getThemePref(this) + ")"), UiKit.primaryAccent(this));
        btnTheme.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AppDialogs.showThemePickerSheet(MainActivity.this, MainActivity.this); }
        });

        Button btnLang = UiKit.outlineButton(this, I18n.t(this,
                "زبان (" + I18n.getSavedLanguagePref(this) + ")",
                "Lang (" + I18n.getSavedLanguagePref(this) + ")"), UiKit.secondaryAccent(this));
        btnLang.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AppDialogs.showLanguagePickerSheet(MainActivity.this, MainActivity.this); }
        });

        // A single LayoutParams object is shared by both buttons. Width 0 with weight 1 gives each
        // button half of the row's width, with 3dp side margins.
        LinearLayout.LayoutParams lpBt = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpBt.setMargins(UiKit.dp(this, 3), 0, UiKit.dp(this, 3), UiKit.dp(this, 6));
        rowBtns.addView(btnTheme, lpBt);
        rowBtns.addView(btnLang, lpBt);
        appearanceCard.addView(rowBtns);

        Button btnSync = UiKit.primaryButton(this, I18n.t(this,
                "☁ همگام‌سازی ابری موبایل و دسکتاپ ویندوز (S17)",
                "☁ Sync Mobile & Windows Desktop (sync.example)"), Color.parseColor("#2563EB"));
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The sync modal receives dbHelper and this activity so it can read the database
                // and ask the screen to refresh afterwards.
                CloudSyncEngine.showCrossDeviceSyncModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        appearanceCard.addView(btnSync);
        contentContainer.addView(appearanceCard);
    }

    /**
     * Appends one card holding a full-width PIN button above a row with the backup and restore
     * buttons.
     */
    private void appendSecurityAndBackupCard() {
        LinearLayout securityCard = UiKit.card(this,
                I18n.t(this, "امنیت، پشتیبان‌گیری و بازیابی دیتابیس",
                        "Security, Backup & Restore"),
                I18n.t(this, "پشتیبان کامل از تمام شرکت‌ها و کیف‌پول‌های شخصی شما",
                        "Full encrypted-ready SQLite backup of all personal & company ledgers"));

        // The PIN button's title switches on whether UiKit.getPin returns an empty string, so the
        // same button either sets a new PIN or manages the existing one.
        String pinBtnTitle = UiKit.getPin(this).isEmpty() ?
                I18n.t(this, "تنظیم قفل امنیتی PIN", "Set Security PIN Lock") :
                I18n.t(this, "مدیریت / حذف قفل PIN", "Manage PIN Lock");
        Button btnPinSetup = UiKit.outlineButton(this, pinBtnTitle, Color.parseColor("#8B5CF6"));
        LinearLayout.LayoutParams lpPin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top and bottom margins separate the PIN button from the card header and from the backup
        // row below it.
        lpPin.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 6));
        btnPinSetup.setLayoutParams(lpPin);
        btnPinSetup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AppDialogs.showPinSetupDialog(MainActivity.this, MainActivity.this); }
        });
        securityCard.addView(btnPinSetup);

        LinearLayout rowBkp = new LinearLayout(this);
        rowBkp.setOrientation(LinearLayout.HORIZONTAL);

        Button btnBackup = UiKit.primaryButton(this, I18n.t(this, "تهیه فایل پشتیبان", "Create Backup"), UiKit.primaryAccent(this));
        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Creates the backup file and passes it straight to PdfReportEngine.shareFile.
                    // Any exception from either step is shown as a long toast with its message.
                    File backupFile = dbHelper.createDatabaseBackupFile();
                    PdfReportEngine.shareFile(MainActivity.this, backupFile, "Syvero Accounting Backup");
                } catch (Exception e) { Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show(); }
            }
        });

        Button btnRestore = UiKit.outlineButton(this, I18n.t(this, "بازیابی پشتیبان", "Restore Backup"), Color.parseColor("#F59E0B"));
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "Select .vazinbak"), REQ_RESTORE_BACKUP);
            }
        });

        // Same equal-weight split as the theme and language row, but with no bottom margin.
        LinearLayout.LayoutParams lpBkp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpBkp.setMargins(UiKit.dp(this, 3), 0, UiKit.dp(this, 3), 0);
        rowBkp.addView(btnBackup, lpBkp);
        rowBkp.addView(btnRestore, lpBkp);
        securityCard.addView(rowBkp);
        contentContainer.addView(securityCard);
    }

    /**
     * Returns a single-line pill with white semi-bold text on a translucent white fill, framed by
     * a 1px border of a more opaque white. The caller sets its layout params.
     */
    private TextView heroPillTag(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setSingleLine(true);
        tv.setTypeface(UiKit.semiBold(this));
        tv.setTextSize(10.2f);
        tv.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(46, 255, 255, 255));
        bg.setCornerRadius(UiKit.dp(this, 16));
        bg.setStroke(1, Color.argb(75, 255, 255, 255));
        tv.setBackground(bg);
        tv.setPadding(UiKit.dp(this, 10), UiKit.dp(this, 4), UiKit.dp(this, 10), UiKit.dp(this, 4));
        return tv;
    }

    /**
     * Returns a vertical box with a small single-line label over a bold value. valueColor goes
     * through Color.parseColor, which throws IllegalArgumentException on a string it cannot parse.
     * The value is ellipsized at the end; the label is not.
     */
    private LinearLayout heroMiniStat(String label, String value, String valueColor) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(38, 255, 255, 255));
        bg.setCornerRadius(UiKit.dp(this, 14));
        bg.setStroke(1, Color.argb(48, 255, 255, 255));
        box.setBackground(bg);
        box.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 9), UiKit.dp(this, 12), UiKit.dp(this, 9));

        TextView tvLabel = new TextView(this);
        tvLabel.setText(label);
        tvLabel.setSingleLine(true);
        tvLabel.setTypeface(UiKit.regular(this));
        tvLabel.setTextSize(10.2f);
        tvLabel.setTextColor(Color.parseColor("#CBD5E1"));
        box.addView(tvLabel);

        TextView tvVal = new TextView(this);
        tvVal.setText(value);
        tvVal.setSingleLine(true);
        tvVal.setEllipsize(TextUtils.TruncateAt.END);
        tvVal.setTypeface(UiKit.bold(this));
        tvVal.setTextSize(12.2f);
        tvVal.setTextColor(Color.parseColor(valueColor));
        tvVal.setPadding(0, UiKit.dp(this, 2), 0, 0);
        box.addView(tvVal);
        return box;
    }

    /**
     * Returns a tile with an icon over a one-line title. Width 0 with weight 1 means tiles added
     * to the same horizontal row share its width equally. The listener goes on the whole tile, so
     * a tap anywhere in it fires the action.
     */
    private LinearLayout quickActionTile(int iconType, int accentColor, String title, View.OnClickListener listener) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(UiKit.cardDrawable(this, 16));
        tile.setPadding(UiKit.dp(this, 6), UiKit.dp(this, 11), UiKit.dp(this, 6), UiKit.dp(this, 10));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(UiKit.dp(this, 3), UiKit.dp(this, 2), UiKit.dp(this, 3), UiKit.dp(this, 2));
        tile.setLayoutParams(lp);

        // The icon is drawn by UiKit.iconSquircle with the accent color; 38 is the size argument
        // passed to it.
        tile.addView(UiKit.iconSquircle(this, iconType, accentColor, 38));

        TextView tvLabel = new TextView(this);
        tvLabel.setText(title);
        tvLabel.setSingleLine(true);
        tvLabel.setEllipsize(TextUtils.TruncateAt.END);
        tvLabel.setGravity(Gravity.CENTER);
        tvLabel.setTypeface(UiKit.semiBold(this));
        tvLabel.setTextSize(10.6f);
        tvLabel.setTextColor(UiKit.textPrimary(this));
        tvLabel.setPadding(0, UiKit.dp(this, 6), 0, 0);
        tile.addView(tvLabel);

        tile.setOnClickListener(listener);
        return tile;
    }

    /**
     * Returns a rounded chip styled by the selected flag. When selected, it has bold white text on
     * the primary accent with no border. Otherwise it has medium-weight secondary text on the
     * subtle background with a 1px border. No click listener is set; the caller attaches one.
     */
    private TextView filterChip(String text, boolean selected) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setSingleLine(true);
        chip.setTypeface(selected ? UiKit.bold(this) : UiKit.medium(this));
        chip.setTextSize(11f);
        int primary = UiKit.primaryAccent(this);
        chip.setTextColor(selected ? Color.WHITE : UiKit.textSecondary(this));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(selected ? primary : UiKit.bgSubtle(this));
        bg.setCornerRadius(UiKit.dp(this, 18));
        if (!selected) bg.setStroke(1, UiKit.borderSubtle(this));
        chip.setBackground(bg);
        chip.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 6), UiKit.dp(this, 12), UiKit.dp(this, 6));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(UiKit.dp(this, 3), 0, UiKit.dp(this, 3), 0);
        chip.setLayoutParams(lp);
        return chip;
    }

    /**
     * Handles only the restore picker result. Any other request code falls through after the super
     * call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Proceeds only for request 901 with RESULT_OK and a non-null data URI, so a cancelled
        // picker does nothing.
        if (requestCode == REQ_RESTORE_BACKUP && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                Uri uri = data.getData();
                // Uses a fixed file name, so each restore overwrites the temp file left by the
                // previous one.
                File tempFile = new File(getCacheDir(), "restore_temp.vazinbak");

                // Copy the picked backup into the cache before restoring it
                // Both streams are closed when the copy ends, also when a read or write throws.
                try (java.io.InputStream inputStream = getContentResolver().openInputStream(uri);
                     java.io.FileOutputStream outputStream = new java.io.FileOutputStream(tempFile)) {
                    // Copies in 8192-byte chunks until read stops returning a positive count.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }
                }

                // Called only after both streams are closed, so the temp file is fully written
                // when the restore reads it.
                dbHelper.restoreDatabaseFromBackup(tempFile);
                Toast.makeText(this, I18n.t(this,
                        "پشتیبان با موفقیت بازیابی شد.", "Backup restored successfully."),
                        Toast.LENGTH_LONG).show();
                // Rebuilds the whole shell so every card and list reflects the restored database.
                buildMainAppShell();
            } catch (Exception e) {
                // Any failure in the copy or the restore shows the exception message after a
                // localized prefix, and skips the shell rebuild.
                Toast.makeText(this, I18n.t(this,
                        "خطا در بازیابی: ", "Restore failed: ") + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
