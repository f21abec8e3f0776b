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
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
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
    private int commercialSubTab = 0;
    private int invoiceFilter = 0;
    private int treasurySubTab = 0;
    private int chequeFilter = 0;
    private int systemSubTab = 0;
    private int personalSubTab = 0;
    private int personalFilter = 0;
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
            android.content.res.Configuration config = new android.content.res.Configuration(newBase.getResources().getConfiguration());
            if (config.fontScale > 1.15f) {
                config.fontScale = 1.15f;
            }
            super.attachBaseContext(newBase.createConfigurationContext(config));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle initInstanceBackup) {
        super.onCreate(initInstanceBackup);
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
        // Intents that arrive while signed out or before the database is open are dropped without
        // being handled.
        if (intentSrc == null || !SyveroIdAuthManager.isSignedIn(this) || dbHelper == null) return;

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
        String registeredPin = UiKit.getPin(this);
        // An empty stored PIN means no lock is configured.
        if (!registeredPin.isEmpty() && !pinUnlockedThisSession) {
            renderPinLockScreen(registeredPin);
        } else {
            buildMainAppShell();
            // Cloud checks start only once the shell is built, never while the PIN screen is up.
            triggerBackgroundCloudCheck();
        }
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
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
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
}
