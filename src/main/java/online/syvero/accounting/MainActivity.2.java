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
package online.syvero.accounting;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity implements AppDialogs.Refreshable, AppDialogs.ShellRebuilder {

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
        rowTop.addView(headerIconBtn(8, badgeText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUpdateManager.showUpdaterSheet(MainActivity.this, true);
                    }
                }));
        rowTop.addView(headerIconBtn(9, I18n.shortBadge(this),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is passed as both the host and the callback target, which
                        // works because it implements Refreshable and ShellRebuilder.
                        AppDialogs.showLanguagePickerSheet(MainActivity.this, MainActivity.this);
                    }
                }));
        rowTop.addView(headerIconBtn(6, null,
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
        loginCard.addView(UiKit.iconSquircle(this, 25, UiKit.primaryAccent(this), 62));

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
                SyveroIdAuthManager.startSecureSso(MainActivity.this, authCb, false);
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
}
